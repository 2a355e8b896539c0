/*
 * Turns a failed Retrofit response into an APIError. It decodes the error body with the converter
 * from RestClient's Retrofit instance, or, with no body, builds one from the HTTP status and
 * reason phrase. A conversion failure falls back to the status or 900, and to the reason phrase or
 * a localized message.
 */
package com.ixdara.bulbul.retrofit2;

import android.content.Context;

import com.ixdara.bulbul.R;
import com.ixdara.bulbul.appData.CommonData;

import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

public class ErrorUtils {

    public static APIError parseError(Response<?> response, Context context){
        // An empty Annotation array asks for the plain converter registered for APIError.
        Converter<ResponseBody, APIError> converter =
                RestClient.getRetrofitBuilder(context).responseBodyConverter(APIError.class, new Annotation[0]);

        APIError error;

        try {
            error = response.errorBody() != null ? converter.convert(response.errorBody()) : new APIError(response.code(), response.message());

        } catch (Exception e) {
            String unexpectedError = CommonData.getString(context, R.string.unexpected_error_occurred);

            // Falls back to 900, the same default APIError uses when it has no code.
            int code = response.code() != 0 ? response.code() : 900;
            // An empty reason phrase counts as missing, so the localized unexpected-error text is
            // used instead.
            String message = response.message() != null && !response.message().isEmpty() ? response.message() : unexpectedError;

            return new APIError(code, message);
        }

        return error;
    }
}
