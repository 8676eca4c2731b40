/*
 * Declares SearchController, an ISearchController implementation with no members of its own.
 */
package com.zalmerel.qhcorp.controller.impl;

import com.zalmerel.qhcorp.controller.api.ISearchController;

public class SearchController implements ISearchController {
}
