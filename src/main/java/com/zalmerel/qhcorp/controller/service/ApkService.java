/*
 * When the service handles an intent, it checks whether the server offers a newer build of the
 * app. It asks the application controller's apkService for this package's metadata and parses the
 * first result entry as Apk with Gson. It then compares that version with the hard-coded current
 * version. Only a newer version saves the raw JSON under Utils.SERVER_SETTING; an older or equal
 * one leaves any saved value untouched.
 */
package com.zalmerel.qhcorp.controller.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.zalmerel.qhcorp.controller.api.IControllerManager;
import com.zalmerel.qhcorp.controller.impl.ControllerManager;
import com.zalmerel.qhcorp.model.domain.Apk;
import com.zalmerel.qhcorp.views.common.Preferences;
import com.zalmerel.qhcorp.views.common.Utils;

import java.lang.reflect.Type;

public class ApkService extends IntentService {

    public ApkService(){
        super(ApkService.class.getName());

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        IControllerManager controllerManager = ControllerManager.Instance();
        controllerManager.getApplicationController(getBaseContext())
                .apkService((isOk,  result, statusCode)->{
                    if(isOk) {
                        Gson gson = new Gson();
                        // TypeToken supplies the Type for Apk, and gson.fromJson fills the fields
                        // by their SerializedName keys.
                        Type targetClassType = new TypeToken<Apk>(){}.getType();
                        try {
                            Utils.Logger(ApkService.class.getName(), result.get(0));
                            Apk serverApk = gson.fromJson(result.get(0), targetClassType);
                            // Versions are compared part by part: "2.0.100" counts as newer
                            // than "2.0.87", but "2.0.9" does not.
                            String currentVersion = "2.0.87";
                            String serverVersion = serverApk.version;
                            if(Apk.isNewer(serverVersion, currentVersion)){
                                Preferences.saveStringPreference(getBaseContext(), Utils.SERVER_SETTING, result.get(0));
                            }
                        } catch (JsonSyntaxException e){
                            Utils.Logger(ApkService.class.getName(),e.toString());
                        }
                    }//Default error
                    else {
                        Utils.Logger(ApkService.class.getName(),"Error(Default)");
                    }
                },"com.zalmerel.qhcorp");
    }
}
