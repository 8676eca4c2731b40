/*
 * Calls the application controller's pk when started and stores the first response entry with
 * Utils.setPK; a failed call is only logged.
 */
package com.zalmerel.qhcorp.controller.service;

import android.app.IntentService;
import android.content.Intent;

import com.zalmerel.qhcorp.controller.api.IApplicationController;
import com.zalmerel.qhcorp.controller.impl.QHCorpApplication;
import com.zalmerel.qhcorp.views.common.Utils;

public class PKService extends IntentService {

    public PKService() {
        super(PKService.class.getName());

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // getApplication must be a QHCorpApplication, or this cast throws ClassCastException.
        IApplicationController iApplicationController =
                ((QHCorpApplication)getApplication()).iApplicationController;

        iApplicationController.pk((isOk, response, statusCode)->{
            if(isOk) {
                Utils.Logger(PKService.class.getName(),"Pk Ok");
                Utils.setPK(getBaseContext(), response.get(0));
            }
            else{
                Utils.Logger(PKService.class.getName(),"Pk error");
            }
        });
    }
}
