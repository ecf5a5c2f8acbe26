/*
 * Turns a 1C method name and its parameters into a SOAP envelope and POSTs it with Basic
 * authentication, then reports the outcome through OneCResponseCallback. The server address,
 * database, service name, namespace and HTTPS switch are read from preferences on every call, so
 * saved changes apply to the next request without creating a new instance. A blank or unparseable
 * address fails at once on the caller's thread. Otherwise the request is enqueued on the shared
 * OkHttpClient, and the callback runs later on one of OkHttp's threads.
 */
package com.example.test_dezign;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// Клиент веб-сервиса 1С: SOAP-запрос по настройкам из "MySettings", ответ передается в callback
public class OneCServices {

    /**
     * OneCServicesTest writes its settings to this same preferences file.
     */
    private static final String PREFS_NAME = "MySettings";
    // Код ошибки, когда до сервера не дошли (это не HTTP-статус)
    private static final int NO_CONNECTION = 0;
    /**
     * A single static client serves every instance, so all of them share its connections and
     * dispatcher threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;

    /**
     * codeError is the HTTP status when the server answered, and NO_CONNECTION (0) when it was not
     * reached or the address was unusable.
     */
    public interface OneCResponseCallback {
        void onSuccess(String responseBody);

        void onFailure(String errorMessage, int codeError);
    }

    // Контекст запоминается, настройки читаются только при запросе
    public OneCServices(Context context) {
        this.context = context;
    }

    /**
     * methodName and the parameter keys are written into the XML as they are, so they must already
     * be valid element names. Parameter values and the namespace are HTML-escaped. With params set
     * to {"GUID": "a<b"}, the body holds <ns1:GUID>a&lt;b</ns1:GUID>. A null map gives an empty
     * method element, and a null value gives an empty parameter element.
     */
    public void executeRequest(String username, String password, String methodName, Map<String, String> params, OneCResponseCallback callback) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String namespace = settings.getString("nameSpace", "");

        // Формируем SOAP XML тело запроса, каждый параметр - отдельный элемент метода
        StringBuilder soapXmlBody = new StringBuilder("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"" + TextUtils.htmlEncode(namespace) + "\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<ns1:" + methodName + ">");
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                soapXmlBody.append("<ns1:").append(param.getKey()).append(">")
                        .append(TextUtils.htmlEncode(param.getValue() != null ? param.getValue() : ""))
                        .append("</ns1:").append(param.getKey()).append(">");
            }
        }
        soapXmlBody.append("</ns1:").append(methodName).append(">" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>");

        String protocol = settings.getBoolean("usingHttps", false) ? "https://" : "http://";
        String addBD = settings.getString("addBD", "");
        String finalUrl = protocol + addBD + "/" + settings.getString("nameBD", "") + "/ws/" + settings.getString("nameWEB", "");
        // Без адреса сервера (первый запуск) запрос не строится
        HttpUrl url = addBD.trim().isEmpty() ? null : HttpUrl.parse(finalUrl);
        if (url == null) {
            callback.onFailure("Неверно указан адрес сервера: " + finalUrl, NO_CONNECTION);
            return;
        }

        // The credentials are encoded as UTF-8, so a Cyrillic user name goes out as UTF-8 bytes.
        // SOAPAction joins the raw namespace and the method, as in "urn:ns#GetOrderNom".
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(username, password, StandardCharsets.UTF_8))
                .addHeader("Content-Type", "text/xml; charset=utf-8")
                .addHeader("SOAPAction", namespace + "#" + methodName)
                .post(RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), soapXmlBody.toString()))
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The IOException is not passed on, so every transport failure, including a failed
                // TLS handshake, gives the same message and code 0.
                callback.onFailure("Нет подключения к интернету или сервер не отвечает", NO_CONNECTION);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status is checked. Only 200 counts as success, and
                // any other status, including other 2xx codes, goes to onFailure with that status.
                String responseBody = response.body().string();
                if (response.code() == 200) {
                    callback.onSuccess(responseBody);
                } else {
                    callback.onFailure("Ошибка сервера 1С, код ответа " + response.code(), response.code());
                }
            }
        });
    }
}
