/*
 * Contract between the screens and the app's data layer. Methods that take an IApplicationCallback
 * return nothing and report later through getSyncResult, giving a success flag, result or error
 * texts and the HTTP status. Methods with a return type answer at once.
 */
package com.zalmerel.qhcorp.controller.api;

import android.graphics.Bitmap;
import com.zalmerel.qhcorp.model.domain.ChartData;
import com.zalmerel.qhcorp.model.domain.Pay;
import com.zalmerel.qhcorp.model.domain.Search;
import com.zalmerel.qhcorp.model.entities.CardTypes;
import com.zalmerel.qhcorp.model.entities.Currency;
import com.zalmerel.qhcorp.model.entities.DaoSession;
import com.zalmerel.qhcorp.model.entities.PaymentHistory;
import com.zalmerel.qhcorp.model.entities.User;
import com.zalmerel.qhcorp.views.common.ChartCriteria;
import java.util.Date;
import java.util.List;

/**
 * Server calls and local data of the app.
 */
public interface IApplicationController {
    DaoSession getDaoSession();

    void loginService(IApplicationCallback callback, String user, String password);

    void recoverPasswordService(IApplicationCallback callback, String email);

    void getUserInfoService(IApplicationCallback callback);

    /**
     * Works on a response text the caller already holds instead of starting a request, and reports
     * through the given callback.
     */
    void processUserInfoResponse(String response, IApplicationCallback callback);

    void getPaymentByUUUID(IApplicationCallback callback, String uuid);

    void sendTelegramMessage(String group, String message, IApplicationCallback callback);

    void makePaymentService(IApplicationCallback callback, Pay payment);

    /**
     * Variant of makePaymentService that also takes a signature bitmap.
     */
    void makePaymentServiceV2(IApplicationCallback callback, Pay payment, Bitmap signature);

    void createUserService(IApplicationCallback callback, User user);

    void getSearchService(IApplicationCallback callback, Search search);

    void getUtilitiesService(IApplicationCallback callback);

    void processUtilitiesResponse(String response, IApplicationCallback callback);

    /**
     * Both dates are passed as strings, so their format is set by the implementation, not by this
     * contract.
     */
    void getSync(IApplicationCallback callback, String user, String start_date, String end_date);

    /**
     * Reports through IFileResponseCallback, whose result is a list of byte arrays rather than
     * texts.
     */
    void apkDownloadServiceV2(IFileResponseCallback callback, String url);

    void sendInvoiceEmail(IApplicationCallback callback, String uuid, String email);

    void apkService(IApplicationCallback callback, String namespace);

    List<User> getChildrenOfUser(User user);

    User getUserInfo(Long aId);

    User getUserInfoByEmail(String aEmail);

    List<Currency> getCurrencies();

    List<CardTypes> getCardTypes();

    /**
     * Returns chart points for one id and currency between the two dates, shaped by the given
     * ChartCriteria.
     */
    List<ChartData> getTotalAndAmountOrders(Long aId, String aCurrency, Date aInitialDate, Date aEndDate, ChartCriteria aCriteria);

    boolean saveVoucher(Long id, String filename);

    PaymentHistory getPaymentBy(Long id);

    void pk(IApplicationCallback callback);

    void removeSession(Long userId);
}
