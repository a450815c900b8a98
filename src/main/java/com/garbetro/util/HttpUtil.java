package com.garbetro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;
import com.garbetro.backend.AccountService;
import com.garbetro.data.GarbeTroResponse;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Данный класс инкапсулирует в себе функции отправки HTTP-запроса, обработки ответа. Это позволяет не дублировать код, а использовать
 * унифицированный способ получения доступа к серверу
 */
public class HttpUtil {

    /**
     * Интерфейс позволяет осуществить связь с родительским объектом при получении данных с серевра
     */
    public interface HttpStateListener {

        /**
         * Called when the server answers access denied while the user is authorized. sendHttp and
         * sendMultiPart ignore the returned response and return the denied answer as is.
         */
        public GarbeTroResponse reAuth();

        /**
         * Called by sendHttp for deleted or blocked codes, whatever the application status.
         */
        public void doLogout();

        /**
         * Called when the device is found offline, and only once the application status is at
         * least APP_STATUS_USER_AUTH.
         */
        public void connectionGone();

        /**
         * Receives the "actions" object of a parsed response. It gets null when the response has
         * none.
         */
        public void processActions(JSONObject actions);

        /**
         * Called before the fixed stub response is returned for WORKS_ON_SERVER.
         */
        public void worksOnServerStub();
    }

    /**
     * Every POST from sendHttp sends all params as one JSON object with this type, not as form
     * fields.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static final String TAG = "HTTP";

    public static final int ADD_FILE = 1;
    public static final int ADD_FOTO = 2;

    /**
     * Максимальное число попыток запроса на сервер. Если все запросы безуспешны, возвращается ответ с кодом -1
     */
    private static final int MAX_ATTEMPTS_COUNT = 10;

    /**
     * Built on the application instance, not on the caller's context.
     */
    private InternetStatus internetStatus;

    /**
     * May be null only for callers that never reach the access-denied, deleted/blocked or ordinary
     * branches. Only the offline and stub branches check it for null.
     */
    private final HttpStateListener httpListener;

    /**
     * Всегда при использовании HTTP кода, на него передается объект слушателя
     * @param httpListener объект, реализующий {@link HttpStateListener}
     */
    public HttpUtil(final HttpStateListener httpListener) {
        // Теперь заполним структуру, содержащую ссылку на объект, который даст возможность взаимодействовать с объектом, который
        // собственно запросил данные
        this.httpListener = httpListener;

        // Теперь этот объект будет содержать статус интернет-соединения ( connected / disconnected )
        internetStatus = new InternetStatus(GarbeTroApplication.getInstance());
    }

    /**
     * Является ли устройство подключенным к интернету
     * @return true, false
     */
    public boolean isOnline() {
        // Asks ConnectivityManager on every call; nothing is cached.
        return internetStatus.isOnline();
    }

    /**
     * @see #httpRequestWrapper(String, ArrayList, int, String, String, boolean)
     */
    public GarbeTroResponse httpRequestWrapper(final String URI, final ArrayList<NameValuePair> params, final int defaultErrCode, final int defaultMsgRes, final boolean isPost) {
        // The resource is resolved to text here. Passing TAG ("HTTP") as logTag means the answer
        // is parsed as JSON and logged.
        final String defaultMsg = GarbeTroApplication.getInstance().getResources().getString(defaultMsgRes);
        return httpRequestWrapper(URI, params, defaultErrCode, defaultMsg, TAG, isPost);
    }

    /**
     * @see #httpRequestWrapper(String, ArrayList, int, String, String, boolean)
     */
    public GarbeTroResponse httpRequestWrapper(final String URI, final ArrayList<NameValuePair> params, final int defaultMsgRes, final boolean isPost) {
        // The default code -1 is the same code returned when all attempts fail.
        return httpRequestWrapper(URI, params, -1, defaultMsgRes, isPost);
    }

    /**
     * @see #httpRequestWrapper(String, ArrayList, int, String, String, boolean)
     */
    public GarbeTroResponse httpRequestWrapper(final String URI, final ArrayList<NameValuePair> params, final boolean isPost) {
        // The default message is err_internet_failed.
        return httpRequestWrapper(URI, params, R.string.err_internet_failed, isPost);
    }

    /**
     * Общая сводная функция, передающая запрос в
     * {@link #sendHttp(String, ArrayList, int, String, String, boolean)}
     * @param URI строка запроса
     * @param params параметры запроса
     * @param defaultErrCode код по умолчанию, если ошибка не была получена
     * @param defaultMsg сообщение по умолчанию, если ошибка не была получена
     * @param logTag тип запроса: для "get" и "lp" ответ возвращается без разбора, для "lp" логирование отключено
     * @param isPost является ли запрос POST-запросом
     * @return объект, содержащий ответ сервера в виде errCode, msg, data
     */
    public GarbeTroResponse httpRequestWrapper(final String URI, final ArrayList<NameValuePair> params, final int defaultErrCode, final String defaultMsg, final String logTag, final boolean isPost) {
        return sendHttp(URI, params, defaultErrCode, defaultMsg, logTag, isPost);
    }

    /**
     * @see #httpRequestWrapper(String, ArrayList, int, String, String, boolean)
     */
    public GarbeTroResponse httpRequestWrapper(final String URI, final ArrayList<NameValuePair> params, final int defaultErrCode, final int defaultMsgRes, final String logTag, final boolean isPost) {
        final String defaultMsg = GarbeTroApplication.getInstance().getResources().getString(defaultMsgRes);
        return httpRequestWrapper(URI, params, defaultErrCode, defaultMsg, logTag, isPost);
    }

    /**
     * Функция, формирующая строку запроса, блок HTTP-данных для пересылки на сервер, выполнения запроса, и получении ответа. Самый
     * нижний уровень взаимодействия с сервером
     * @param URI строка запроса
     * @param params параметры запроса
     * @param defaultErrCode код по умолчанию, если ошибка не была получена
     * @param defaultMsg сообщение по умолчанию, если ошибка не была получена
     * @param logTag тип запроса: для "get" и "lp" ответ возвращается без разбора, для "lp" логирование отключено
     * @param isPost является ли запрос POST-запросом
     * @return объект, содержащий ответ сервера в виде errCode, msg, data
     */
    public GarbeTroResponse sendHttp(final String URI, final ArrayList<NameValuePair> params, final int defaultErrCode, final String defaultMsg, final String logTag, final boolean isPost) {

        // Добавляем идентификатор конфигурации приложения
        final Uri.Builder builderOk = Uri.parse(URI + (URI.contains("?") ? "&" : "?") + "conf_id=android_garbetro").buildUpon();

        final FormBody.Builder builder = new FormBody.Builder();

        // Collects every POST param and becomes the whole request body.
        final JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectPlain;
        JSONArray jsonArrayPlain;

        // Теперь разбираем и суем в структуру POST-запроса все параметры, которые должны уйти запросом
        if (params != null) for (int i = 0; i < params.size(); i++) {
            // For POST, a value that parses as a JSON object or array is nested as such, otherwise
            // it is sent as a string. Examples: "{\"a\":1}" becomes an object, "[1,2]" an array,
            // and "42" stays the string "42".
            if (isPost) {                
                // A pair whose name or value is null throws here and is left out of the body
                // without notice.
                try {
                    String paramValue = params.get(i).getValue();
                    jsonObjectPlain = null;
                    jsonArrayPlain = null;
                        // Values holding the bracket markers skip JSON parsing, so they always go
                        // out as strings. For example, "a§LSB§1§RSB§" is sent as the string
                        // "a[1]", never as an array.
                        if (!(paramValue.contains("§LSB§") || paramValue.contains("§RSB§"))) {
                        //пока так - что бы джейсона не применялся к строкам, содержащим символ §
                        try {
                            jsonObjectPlain = new JSONObject(paramValue);
                        } catch (Exception e) {
                            try {
                                jsonArrayPlain = new JSONArray(paramValue);
                            } catch (Exception e1) {
                                // do nothing we have string or number here
                            }
                        }
                    }
                    String paramName = params.get(i).getName();
                    Object valueObjectToPut;
                    if (jsonObjectPlain != null)
                        valueObjectToPut = jsonObjectPlain;
                    else if (jsonArrayPlain != null){
                            valueObjectToPut = jsonArrayPlain;
                    } else {
                        valueObjectToPut = paramValue.replace("§LSB§", "[").replace(
                                "§RSB§", "]");
                    }
                    
                    // A repeated name overwrites the earlier one, so the last value wins.
                    jsonObject.put(paramName, valueObjectToPut);

                } catch (Exception e) {}
            } else {
                // For GET, Uri.Builder encodes each pair into the query. Repeated names stay as
                // repeated parameters.
                builderOk.appendQueryParameter(params.get(i).getName(), params.get(i).getValue());
            }
        }
        if (!"lp".equals(logTag)) {
            Log.w("TEST", "builderOk.toString():" + builderOk.build().toString());
        }

        // Теперь мы под конкретный запрос формируем строку запроса POST- или GET- запросов, в зависимости от типа запроса
        String requestUri = builderOk.build().toString();
        // Both language headers carry only the language code of currentLocale, for example "ru".
        Request.Builder requestBuilder = new Request.Builder().url(requestUri)
                .addHeader("Referer", GarbeTroApplication.getInstance().getResources().getString(R.string.REFERRER))
                .addHeader("User-Agent", GarbeTroApplication.getInstance().getResources().getString(R.string.USER_AGENT) + "0.0.1")
                .addHeader("Content-Language", GarbeTroApplication.currentLocale.getLanguage())
                .addHeader("Accept-Language", GarbeTroApplication.currentLocale.getLanguage());

        //Если это POST-запрос, тогда мы формируем объект, отражающий исходящий блок данных - постбоди, а если GET-запрос, тогда все данные уже находятся в ссылочной строке, поэтому в дополнительной загрузке не нуждаются.
        if (isPost) {
            // Null or empty params give the body "{}".
            RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString());
            requestBuilder.post(requestBody);
            if (!"lp".equals(logTag)) {
                Log.v("TEST", "postData keys:" + jsonObject.names()); // the values (passwords, texts) stay out of the log
            }
        }
        // Built once and reused by every attempt.
        Request request = requestBuilder.build();

        // Пытаемся сделать запрос на сервер не более MAX_ATTEMPTS_COUNT раз
        int backOffMs = 1000;

        // Only failed attempts use up a try. Waiting for the network does not.
        int attemptsLeft = MAX_ATTEMPTS_COUNT;
        
        CookieManager.getInstance().getCookie("ext_session");

        while (attemptsLeft > 0) {
            
            // A new Call is needed for each attempt, because an OkHttp Call can be executed only
            // once.
            Call call = GarbeTroApplication.getHttpClient().newCall(request);

            if (call.isCanceled()) {
                return new GarbeTroResponse();
            }

            // Есть ли возможность работы в интернете сейчас
            // Смотрим, работает ли сейчас интернет, или нет. Если работает -> пробуем сделать запрос, если нет, ждем его появления
            if (!internetStatus.isOnline()) {
                Log.w("TEST", "device is not online");

                // Anonymous states get no connectionGone notice.
                if ((GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH) && (httpListener != null)) {
                    httpListener.connectionGone();
                }

                // Теперь ждем, пока интернет снова не появится. Проверяем состояние интернет-соединения каждую секунду. Но в любом
                // сучае ждем не более 100 секунд
                int maxWaitInternetCount = 100;
                // Post-decrement allows at most 100 one-second sleeps, about 100 s in all.
                while ((maxWaitInternetCount-- > 0) && (!isOnline())) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Если за прошедшее время интернет так себя и не показал, возвращаем ошибку, что интернета нет
                if (!isOnline()) {
                    // Still offline after the wait: CONNECTION_GONE is returned without spending
                    // any attempt.
                    return new GarbeTroResponse(GarbeTroResponse.CONNECTION_GONE, GarbeTroApplication.getInstance().getResources().getString(R.string.err_no_internet), null);
                }

                // Интернет появился - повторяем запрос, не расходуя попытку
                continue;
            } else {
                AccountService.noInternetStubAlreadyShown = false;
                try {
                    long startTime = System.currentTimeMillis();

                    Response response;
                    // Blocks the calling thread, as do the sleeps below. Android forbids network
                    // calls on the main thread, so this method must run on a worker thread.
                    response = call.execute();

                    // У нас успешно вернулся ответ?
                    if (response.isSuccessful()) {

                        // The body can be read only once. string() reads it fully and closes it.
                        String responseText = response.body().string();

                        if (!"lp".equals(logTag)) {
                            // attemptsLeft counts down, so "attempts 10" means the first try.
                            String logMessage = (response.isSuccessful() ? "HTTP status: " + response.code() + ", in " +
                                    (System.currentTimeMillis() - startTime) + " ms, attempts " + attemptsLeft + "," + ")" : "RESPONSE is NULL") + " URI " + request.toString();
                            Log.w("TEST", logMessage);
                        }

                        // Для "get" и longpoll-запросов ("lp") возвращаем ответ как есть, без разбора JSON
                        if ("get".equals(logTag) || "lp".equals(logTag)) {
                            // Raw answers get ERR_CODE_NONE, and no listener method or actions
                            // processing runs.
                            return new GarbeTroResponse(GarbeTroResponse.ERR_CODE_NONE, "", responseText, null, null);
                        } else {
                            // С сервера пришел JSON-ответ; данные, если они есть, лежат в блоке "data"
                            JSONObject responseJSON = new JSONObject(responseText);
                            // Both blocks are optional and are null when absent or not objects.
                            JSONObject responseData = responseJSON.optJSONObject("data");
                            final JSONObject responseActions = responseJSON.optJSONObject("actions");

                            // Теперь проверяем код ошибки. Если данный код -ошибка, тогда берем из ответа сообщение об ошибке; если
                            // код не ошибка, просто запишем в сообщение пустую строку
                            int errCode = responseJSON.optInt("err_code", defaultErrCode);
                            String error;
                            if (errCode == GarbeTroResponse.ERR_CODE_NONE) {
                                error = "";
                            } else {
                                // Берем сообщение из ответа, иначе сообщение по умолчанию
                                error = responseJSON.optString("msg", defaultMsg);
                            }

                            // Теперь мы проверяем поле с ошибками - а вдруг там есть сообщения? На каждый объект пытаемся добавить его данные
                            if (responseJSON.has("errors")) {
                                JSONArray errors = responseJSON.optJSONArray("errors");
                                if (errors != null) {
                                    // An "errors" array replaces any msg, even when err_code is
                                    // none. An empty array leaves the message "", and entries that
                                    // are not objects are skipped. An "errors" value that is not
                                    // an array keeps the msg.
                                    error = "";
                                    JSONObject errorJSON;
                                    for (int i = 0; i < errors.length(); i++) {
                                        errorJSON = errors.optJSONObject(i);
                                        if (errorJSON != null) {
                                            error += errorJSON.optString("msg", "") + (i < errors.length() - 1 ? "\\n" : "");
                                        }
                                    }
                                }
                            }

                            // Если есть блок "data", он становится телом ответа, дополненным кодом и сообщением
                            if (responseData != null) {
                                // These keys overwrite any same-named keys inside data. From here
                                // on the returned JSON is data alone, while responseText keeps the
                                // full raw answer.
                                responseData.put("err_code", errCode);
                                responseData.put("msg", error);
                                responseJSON = responseData;
                            }

                            // Теперь, основываясь на коде ошибки, определяем, насколько необходимо обработать полученный ответ
                            if (errCode == GarbeTroResponse.WORKS_ON_SERVER) {
                                Log.w("TEST", "work on server");
                                if (httpListener != null) {
                                    httpListener.worksOnServerStub();
                                }
                                // The response data and actions are dropped, and only the fixed
                                // stub message is returned.
                                return new GarbeTroResponse(GarbeTroResponse.WORKS_ON_SERVER, GarbeTroApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
                            } else if ((errCode == GarbeTroResponse.ERR_CODE_ACCESS_DENIED) && (GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH)) {

                                Log.v("TEST", "LPResponse.AUTH_REQUIRED:" + GarbeTroApplication.getInstance().getApplicationStatus());

                                // Сбрасываем очередь OkHttp, очищаем
                                GarbeTroApplication.getHttpClient().dispatcher().cancelAll();

                                // Runs synchronously on this thread. The caller still gets the
                                // original denied code.
                                httpListener.reAuth();
                                return new GarbeTroResponse(errCode, error, responseText, responseJSON, responseActions);
                            } else if ((errCode == GarbeTroResponse.ERR_CODE_DELETED) || (errCode == GarbeTroResponse.ERR_CODE_BLOCKED)) {
                                httpListener.doLogout();
                                return new GarbeTroResponse(errCode, error, responseText, responseJSON, responseActions);
                            } else {
                                // Called even when actions is null.
                                httpListener.processActions(responseActions);
                                return new GarbeTroResponse(errCode, error, responseText, responseJSON, responseActions);
                            }

                        }
                    } else {
                        // A non-2xx status counts as a failed attempt and is retried. For example,
                        // a steady 500 is sent 10 times.
                        Log.v("TEST", "response.isSuccessful():" + response.isSuccessful() + " Network response:" + response.networkResponse().toString());
                        // Closing returns the connection to OkHttp before the next attempt.
                        response.close();
                    }

                } catch (JSONException e) {
                    // Ответ пришел, но это не JSON: повтор ничего не изменит
                    e.printStackTrace();
                    // The defaults are returned at once; a JSONException from put() on data also
                    // lands here.
                    return new GarbeTroResponse(defaultErrCode, defaultMsg, null);
                } catch (Exception e) {
                    // Network errors and any other exception fall through to the wait and retry
                    // below.
                    e.printStackTrace();
                }

            }

            Log.w("TEST", "HTTP FAILED:" + attemptsLeft + " REQUEST URI " + request.toString());

            {

                // Переходим к следующей итерации
                attemptsLeft--;

                // Ждем и пробуем снова: 1, 2, 4... секунд
                // Берем размер интервала задержки между попытками - он увеличивается вдвое после каждой неудачной попытки
                long waitMs = backOffMs;
                // The waits go 1, 2, 4, … 512 s. A sleep also follows the last failed attempt, so
                // 10 failures sleep 1023 s in total before the error is returned.
                backOffMs = backOffMs * 2;
                try {
                    Thread.sleep(waitMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } // while (...)

        // Если мы оказались, тогда все попытки исчерпаны, возвращаем ошибку
        return new GarbeTroResponse
                (
                        -1,
                        GarbeTroApplication.getInstance().getResources().getString(R.string.err_internet_failed),
                        null
                )
        ;
    }

    /**
     * params is a flat array of name/value pairs: [name0, value0, name1, value1, …]. A File value
     * is required, and an odd length fails on the last name. Only the File goes into the body, and
     * if several are given the last one is used. extra is not read.
     */
    public GarbeTroResponse sendMultiPart(final String URI, final Object[] params, final int extra) {

        String uriMultiPart = URI;

        if (URI.contains("?")) {
            // conf_id is put right after the "?", so "/up?x=1" becomes
            // "/up?conf_id=android_garbetro&x=1".
            uriMultiPart = URI.replace("?", "?conf_id=android_garbetro&");
        } else {
            uriMultiPart = URI + "?conf_id=android_garbetro";
        }

        // Добавляем идентификатор конфигурации приложения
        final Uri.Builder builderOk = Uri.parse(uriMultiPart).buildUpon();

        // Строковые параметры собираются отдельно от файла и в запрос не добавляются
        java.util.ArrayList<NameValuePair> listParams = new java.util.ArrayList<NameValuePair>();

        File fileToSend = null;
        // Разбираем пары имя/значение, отделяя файл от строковых параметров
        for (int i = 0; i < params.length; i += 2) {
            // Files are recognized by value; the part name is always "file", whatever name
            // precedes the File.
            if (params[i + 1] instanceof File) {
                // Этотпараметр - файл
                fileToSend = (File) params[i + 1];
            } else {
                // Обычный строчный параметр
                listParams.add(new BasicNameValuePair(params[i].toString(), params[i + 1].toString()));
            }
        }

        Log.w("TEST", "builderOk.toString():" + builderOk.build().toString());

        final String requestUri = builderOk.build().toString();
        // The body holds only the file part, always typed image/jpeg whatever the file is.
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"" + fileToSend.getName() + "\""),
                        RequestBody.create(MediaType.parse("image/jpeg"), fileToSend)
                )
                .build();

        // Unlike sendHttp, no Accept-Language header is sent.
        Request request = new Request.Builder()
                .url(requestUri)
                .addHeader("Referer", GarbeTroApplication.getInstance().getResources().getString(R.string.REFERRER))
                .addHeader("User-Agent", GarbeTroApplication.getInstance().getResources().getString(R.string.USER_AGENT) + "0.0.1")
                .addHeader("Content-Language", GarbeTroApplication.currentLocale.getLanguage())
                .post(requestBody)
                .build();

        // Пытаемся сделать запрос на сервер не более трех раз
        int backOffMs = 1000;
        // Waits of 1, 2 and 4 s add up to at most 7 s of sleep.
        int attemptsLeft = 3;
        Log.v("TEST", "fileToSend:" + fileToSend.getName() + " request:" + request);

        HttpCookie httpCookie = CookieManager.getInstance().getCookie("hiplersess");

        while (attemptsLeft > 0) {

            // This uses the upload client. The access-denied branch below cancels calls on
            // getHttpClient(), not on this one.
            Call call = GarbeTroApplication.getUploadHttpClient().newCall(request);

            if (call.isCanceled()) {
                return new GarbeTroResponse();
            }

            // Есть ли возможность работы в интернете сейчас
            // Смотрим, работает ли сейчас интернет, или нет. Если работает -> пробуем сделать запрос, если нет, выходим из цикла с заранее определенным соответствующим сообщением
            if (!internetStatus.isOnline()) {
                Log.w("TEST", "device is not online");

                if (GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH) {
                    if (httpListener != null) {
                        httpListener.connectionGone();
                    }
                }

                // Unlike sendHttp, an offline device is not waited for: the error is returned at
                // once.
                return new GarbeTroResponse(GarbeTroResponse.CONNECTION_GONE, GarbeTroApplication.getInstance().getResources().getString(R.string.err_no_internet), null);

            } else {
                try {
                    long startTime = System.currentTimeMillis();

                    Response response;
                    response = call.execute();

                    // У нас успешно вернулся ответ?
                    if (response.isSuccessful()) {

                        String responseText = response.body().string();

                        String logMessage = (response.isSuccessful() ? "fileToSend HTTP status: " + response.code() + ", in " +
                                (System.currentTimeMillis() - startTime) + " ms, attempts " + attemptsLeft + "," + ")" : "RESPONSE is NULL") + " URI " + request.toString();

                        Log.w("TEST", logMessage);

                        {
                            // С сервера пришел JSON-ответ; данные, если они есть, лежат в блоке "data"
                            JSONObject responseJSON = new JSONObject(responseText);
                            JSONObject responseData = responseJSON.optJSONObject("data");
                            final JSONObject responseActions = responseJSON.optJSONObject("actions");

                            // Теперь проверяем код ошибки. Если данный код -ошибка, тогда берем из ответа сообщение об ошибке; если код не ошибка, просто запишем в сообщение пустую строку
                            int errCode = responseJSON.optInt("err_code", -1);
                            String error;
                            if (errCode == GarbeTroResponse.ERR_CODE_NONE) {
                                error = "";
                            } else {
                                // Берем сообщение из ответа, иначе сообщение по умолчанию
                                error = responseJSON.optString("msg", "upload error");
                            }

                            // Если есть блок "data", он становится телом ответа, дополненным кодом и сообщением
                            if (responseData != null) {
                                responseData.put("err_code", errCode);
                                responseData.put("msg", error);
                                responseJSON = responseData;
                            }

                            // Теперь, основываясь на коде ошибки, определяем, насколько необходимо обработать полученный ответ
                            if (errCode == GarbeTroResponse.WORKS_ON_SERVER) {
                                Log.w("TEST", "work on server");

                                if (httpListener != null) {
                                    httpListener.worksOnServerStub();
                                }

                                return new GarbeTroResponse(GarbeTroResponse.WORKS_ON_SERVER, GarbeTroApplication.getInstance().getResources().getString(R.string.err_works_on_server_stub), null);
                            } else  {
                                if ((errCode == GarbeTroResponse.ERR_CODE_ACCESS_DENIED) && (GarbeTroApplication.getInstance().getApplicationStatus() >= GarbeTroApplication.APP_STATUS_USER_AUTH)) {

                                    {
                                        Map<String, String> eventParams = new HashMap<String, String>();
                                        // Analytics errors are swallowed so they cannot change the
                                        // result.
                                        try {
                                            eventParams.put("app status", String.valueOf(GarbeTroApplication.getInstance().getApplicationStatus()));
                                            eventParams.put("request", String.valueOf(requestUri));
                                            eventParams.put("Referer", GarbeTroApplication.getInstance().getResources().getString(R.string.REFERRER));
                                            eventParams.put("User-Agent", GarbeTroApplication.getInstance().getResources().getString(R.string.USER_AGENT) + "0.0.1");
                                            eventParams.put("uid", String.valueOf(GarbeTroApplication.getInstance().getAccountService().getUser().uid));
                                            eventParams.put("during_upload", "true");
                                            eventParams.put("serverAnswer", String.valueOf(responseText));
                                            FlurryAgent.logEvent("AUTH_REQUIRED", eventParams);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    Log.v("TEST", "fileToSend LPResponse.AUTH_REQUIRED:" + GarbeTroApplication.getInstance().getApplicationStatus());

                                    // Сбрасываем очередь OkHttp, очищаем
                                    GarbeTroApplication.getHttpClient().dispatcher().cancelAll();

                                    httpListener.reAuth();
                                    return new GarbeTroResponse(errCode, error, responseText, responseJSON, responseActions);
                                } else {
                                    // Deleted or blocked codes are returned without doLogout, and
                                    // actions are never passed to processActions here.
                                    return new GarbeTroResponse(errCode, error, responseText, responseJSON, responseActions);
                                }
                            }

                        }
                    } else {
                        // A non-2xx status is closed and retried.
                        response.close();
                    }

                } catch (JSONException e) {
                    // Ответ пришел, но это не JSON: повтор ничего не изменит
                    e.printStackTrace();
                    // A non-JSON answer is not retried.
                    return new GarbeTroResponse(GarbeTroResponse.UNKNOWN_ERROR, "upload error", null);
                } catch (IOException e) {
                    // Network errors fall through to a retry.
                    e.printStackTrace();
                    Log.v("TEST", "e.getMessage:" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.w("TEST", "fileToSend HTTP FAILED:" + attemptsLeft + " REQUEST URI " + request.toString());

            {
                // Переходим к следующей итерации
                attemptsLeft--;

                // A call canceled while running stops the retries and returns err_internet_failed.
                if (call.isCanceled()) {
                    break;
                }

                // Ждем и пробуем снова: 1, 2, 4... секунд
                // Берем размер инсервала задержки между попытками - он увеличивается вдвое после каждой неудачной попытки
                long waitMs = backOffMs;
                backOffMs = backOffMs * 2;
                try {
                    Thread.sleep(waitMs);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } // while (...)

        // Если мы оказались, тогда все попытки исчерпаны, возвращаем ошибку
        return new GarbeTroResponse
                (
                        -1,
                        GarbeTroApplication.getInstance().getResources().getString(R.string.err_internet_failed),
                        null
                )
        ;
    }

    public HttpStateListener getHttpListener() {
        return httpListener;
    }
}
