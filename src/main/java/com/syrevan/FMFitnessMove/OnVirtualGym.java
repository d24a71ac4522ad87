package com.syrevan.FMFitnessMove;

import android.app.Application;

import com.syrevan.FMFitnessMove.ExceptionHandler.CustomExceptionHandler;

/**
 * A aplicacao: guarda-se em onVirtualGym (o RestClient usa-a como Context para gerar tokens e
 * voltar ao login) e envia os erros que fecham a app atraves do CustomExceptionHandler.
 */
public class OnVirtualGym extends Application {

    public static OnVirtualGym onVirtualGym;

    @Override
    public void onCreate() {
        super.onCreate();
        onVirtualGym = this;
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this));
    }
}
