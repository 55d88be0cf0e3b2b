package com.brinetia.mobileclient.appmain;

import android.content.Context;

/**
 * AppMainScreenUtil
 * Can only be created with an AppMainScreen context; any other
 * context is rejected.
 */


public class AppMainScreenUtil{

    public AppMainScreenUtil(Context context){
        // Any other context, including null, throws a RuntimeException.
        if(!(context instanceof AppMainScreen))
            throw new RuntimeException("AppMainScreenUtil can only be used with AppMainScreen");



    }






}
