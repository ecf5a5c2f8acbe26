/*
 * Settings screen that keeps the connection parameters of a SOAP web service (server address, base
 * name, web service name, namespace and an HTTPS switch) in the "MySettings" shared preferences
 * and lets the user test the connection. SaveAndTest first writes the fields, then calls the
 * TestConnectAndLogin method through OneCServices, showing a spinner in place of the test button
 * until a callback answers. A 401 reply counts as a successful connection, since it shows the
 * service answered and only refused the login. makeGetRequest builds a comparable SOAP request
 * straight from the fields with OkHttp, and parseSoapResponse pulls the text of the first m:Numder
 * element out of a reply.
 */
package com.example.test_dezign;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.switchmaterial.SwitchMaterial;

import java.io.IOException;
import java.io.StringReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class activity_settings extends AppCompatActivity {

    /**
     * Both loadSettings and saveSettings open this preference file and use the same five keys.
     */
    private static final String PREFS_NAME = "MySettings";
    EditText nameBD, addBD, nameSpace, nameWEB;
    SwitchMaterial usingHttps;
    private ProgressBar loadingSpinner;

    /**
     * Only makeGetRequest sends requests through this client.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Created during field initialisation, before onCreate, with this activity passed to it.
     */
    private final OneCServices oneCServices = new OneCServices(this);
    Button ButtonTest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);

        nameBD = findViewById(R.id.nameBD);
        addBD = findViewById(R.id.addBD);
        nameSpace = findViewById(R.id.nameSpace);
        usingHttps = findViewById(R.id.usingHttps);
        nameWEB = findViewById(R.id.nameWEB);

        ButtonTest = findViewById(R.id.ButtonTest);

        // Runs before loadingSpinner is looked up, which works because it touches only the input
        // fields and the switch.
        loadSettings();
        loadingSpinner = findViewById(R.id.loading_spinner);

    }

    /**
     * The public View-taking signature lets the layout bind it as an onClick handler; saveSettings
     * ignores its View argument, so null is passed. apply() updates the in-memory preferences at
     * once, so code reading them in this process already sees the new values when the request
     * starts.
     */
    public void SaveAndTest(View view) {
        saveSettings(null);
        connectToOneC("", "","TestConnectAndLogin");
    }

    private void connectToOneC(String username, String password,String methodName) {
        // The button stays hidden until a callback restores it, so a second test cannot start
        // while one is running.
        loadingSpinner.setVisibility(View.VISIBLE);
        ButtonTest.setVisibility(View.GONE);

        oneCServices.executeRequest(username, password, methodName, null, new OneCServices.OneCResponseCallback() {


            // Both callbacks post their work to the UI thread because views may only be changed
            // there.
            @Override
            public void onSuccess(String responseBody) {
                // Обновляем UI в основном потоке
                runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    ButtonTest.setVisibility(View.VISIBLE);
                    Toast.makeText(activity_settings.this, "Подключение успешно установлено", Toast.LENGTH_SHORT).show();
                });
            }

            @Override
            public void onFailure(String errorMessage,int codeError) {
                runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    ButtonTest.setVisibility(View.VISIBLE);
                    // Ответ 401 означает, что сервер доступен
                    if (codeError==401){
                        Toast.makeText(activity_settings.this, "Подключение успешно установлено", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(activity_settings.this, "Подключение не установлено! Код ошибки "+codeError, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

    }




    /**
     * On first launch every key is missing, so the text fields come up empty and the HTTPS switch
     * off.
     */
    private void loadSettings() {

        // Получаем объект SharedPreferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Читаем значение из настроек
        String addBDValue = settings.getString("addBD", "");
        addBD.setText(addBDValue);

        // Читаем значение из настроек
        String nameBDValue = settings.getString("nameBD", "");
        nameBD.setText(nameBDValue);

        // Читаем значение из настроек
        String nameWEBValue = settings.getString("nameWEB", "");
        nameWEB.setText(nameWEBValue);

        // Читаем значение из настроек
        String nameSpaceValue = settings.getString("nameSpace", "");
        nameSpace.setText(nameSpaceValue);

        boolean usingHttpsValue = settings.getBoolean("usingHttps", false); // По умолчанию выключено
        usingHttps.setChecked(usingHttpsValue);  // Устанавливаем состояние переключателя

    }

    /**
     * Takes a View so it can also serve as an onClick handler; it writes all five values in one
     * editor and commits them together.
     */
    public void saveSettings(View view) {
        // Получаем объект SharedPreferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Создаем редактор для записи значений
        SharedPreferences.Editor editor = settings.edit();

        // Получаем текущие данные из EditText
        String addBDValue = addBD.getText().toString();

        // Сохраняем значение адреса базы данных
        editor.putString("addBD", addBDValue);

        // Получаем текущие данные из EditText
        String nameBDValue = nameBD.getText().toString();

        // Сохраняем значение имени базы данных
        editor.putString("nameBD", nameBDValue);

        // Получаем текущие данные из EditText
        String nameWEBValue = nameWEB.getText().toString();

        // Сохраняем значение имени web сервиса
        editor.putString("nameWEB", nameWEBValue);

        // Получаем текущие данные из EditText
        String nameSpaceValue = nameSpace.getText().toString();

        // Сохраняем значение пространства имен
        editor.putString("nameSpace", nameSpaceValue);

        boolean usingHttpsValue = usingHttps.isChecked();
        editor.putBoolean("usingHttps", usingHttpsValue);

        // apply() writes to disk in the background and does not report a failure to write.
        editor.apply();

        Toast.makeText(this, "Настройки сохранены!", Toast.LENGTH_SHORT).show();
    }

    private void makeGetRequest() {

        String methodName = "TestConnectAndLogin";

        // This namespace is fixed in the code and does not come from the nameSpace field.
        String namespace = "http://localhost/request";

        // Формируем SOAP XML тело запроса
        String soapXmlBody = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns1=\"" + namespace + "\">" +
                "<soapenv:Header/>" +
                "<soapenv:Body>" +
                "<ns1:" + methodName + ">" +
                "</ns1:" + methodName + ">" +
                "</soapenv:Body>" +
                "</soapenv:Envelope>";

        // Тип контента для SOAP
        MediaType mediaType = MediaType.parse("text/xml; charset=utf-8");

        // Создаем тело запроса
        RequestBody body = RequestBody.create(mediaType, soapXmlBody);

        // SOAP-заголовок SOAPAction
        String soapAction = namespace + "#" + methodName;

        // Формируем URL
        String protocol = "";

        if (usingHttps.isChecked()) {                  // если переключатель включен
            protocol = "https://";
        } else {
            protocol = "http://";
        }

        // Собираем окончательный адрес
        String finalUrl = protocol + addBD.getText().toString() + "/" + nameBD.getText().toString() + "/ws/" + nameWEB.getText().toString();

        String username = "Admin";
        String password = "";

        // Заголовок Authorization
        String credential = Credentials.basic(username, password);

        // Создаем запрос

        Request request = new Request.Builder()
                .url(finalUrl)
                .header("Authorization", credential)
                .addHeader("Content-Type", "text/xml; charset=utf-8")
                .addHeader("SOAPAction", soapAction)
                .post(body)
                .build();


        loadingSpinner.setVisibility(View.VISIBLE);
        ButtonTest.setVisibility(View.GONE);

        // enqueue returns at once and runs both callbacks on an OkHttp background thread, which is
        // why each one moves its UI work to runOnUiThread.
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // Обработка ошибки (например, отсутствие подключения)
                activity_settings.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingSpinner.setVisibility(View.GONE);
                        ButtonTest.setVisibility(View.VISIBLE);
                        Toast.makeText(activity_settings.this, "Нет подключения к интернету или сервер не отвечает", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Reading the body as a string consumes it fully and closes the response; the text
                // itself is discarded.
                response.body().string();
                // This toast with the raw status code is queued before the one carrying the
                // result, so the user sees two messages.
                activity_settings.this.runOnUiThread(() -> Toast.makeText(activity_settings.this, "Код ошибки " + response.code(), Toast.LENGTH_SHORT).show());
                activity_settings.this.runOnUiThread(() -> {
                    loadingSpinner.setVisibility(View.GONE);
                    ButtonTest.setVisibility(View.VISIBLE);


                    // As in connectToOneC, a 401 reply is taken as proof that the service is
                    // reachable.
                    if (response.code()==401){
                        Toast.makeText(activity_settings.this, "Подключение успешно установлено", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(activity_settings.this, "Подключение не установлено! Код ошибки "+response.code(), Toast.LENGTH_SHORT).show();
                    }

                });
            }
        });
    }

    /**
     * With namespace processing off, the prefixed name "m:Numder" is compared as literal text,
     * ignoring case; the first match wins.
     */
    private String parseSoapResponse(String xmlResponse) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlResponse));

            int eventType = parser.getEventType();
            String resultData = "Данные не найдены.";

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name != null && name.equalsIgnoreCase("m:Numder")) {
                            // Moves from the start tag to the event after it; for an element with
                            // text that is the TEXT event, while for an empty element it is the
                            // END_TAG and getText returns null.
                            parser.next();
                            return parser.getText();
                        }
                        break;
                }
                eventType = parser.next();
            }
            // Reached only when the document ends with no matching element; parse errors instead
            // return a message built from the exception.
            return resultData;

        } catch (XmlPullParserException | IOException e) {
            Log.e("XML_PARSING_ERROR", "Ошибка при парсинге XML: " + e.getMessage());
            return "Ошибка парсинга: " + e.getMessage();
        }
    }


}
