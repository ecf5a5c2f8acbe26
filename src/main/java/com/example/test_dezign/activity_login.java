/*
 * Login screen. It restores the last user name, saves both fields on each attempt, and sends them
 * in a "TestConnectAndLogin" request through OneCServices. While the request runs, the spinner
 * replaces the login button. Success opens activity_menu, failure shows the returned message, and
 * the gear button opens activity_settings.
 */
package com.example.test_dezign;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class activity_login extends  AppCompatActivity
{
    private static final String PREFS_NAME = "MySettings";
    EditText et_login;
    EditText et_password;
    MaterialButton btn_login;
    ProgressBar loading_spinner;
    private final OneCServices oneCServices = new OneCServices(this);

    /**
     * Shown only for an empty or blank user name; failures reported by the request show the
     * callback's errorMessage instead.
     */
    String textError="Неверно указан пользователь или пароль";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        et_login= findViewById(R.id.et_login);
        et_password = findViewById(R.id.et_password);
        btn_login = findViewById(R.id.btn_login);
        loading_spinner = findViewById(R.id.loading_spinner);
        ImageButton btnSettings = findViewById(R.id.btn_settings_gear);
        // Must run after the findViewById calls above, since it writes into et_login.
        loadSettings();
        btnSettings.setOnClickListener(v ->
        {
           Intent intent = new Intent(this, activity_settings.class);
            startActivity(intent);
        });
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.ind_background));
        // Clearing SYSTEM_UI_FLAG_LIGHT_STATUS_BAR while keeping the other flags makes the status
        // bar icons light against the ind_background color set above.
        window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public void login(View view)
    {

        // Settings are saved before the check below, so even a blank user name overwrites the
        // stored one that activity_doc_list later reads.
        saveSettings(view);

        // Only the user name is checked; an empty password is still sent.
        if(et_login.getText().toString().trim().isEmpty())
        {
            Toast.makeText(this, textError, Toast.LENGTH_SHORT).show();
            return;
        }

        loading_spinner.setVisibility(View.VISIBLE);
        // Hiding the button prevents a second request until one of the callbacks shows the button
        // again.
        btn_login.setVisibility(View.GONE);

        oneCServices.executeRequest(

                et_login.getText().toString(),
                et_password.getText().toString(),
                "TestConnectAndLogin",
                null,
                new OneCServices.OneCResponseCallback() 
                {
                    @Override
                    public void onSuccess(String responseBody)
                    {
                    runOnUiThread(() -> {
                            loading_spinner.setVisibility(View.GONE);
                            btn_login.setVisibility(View.VISIBLE);
                            // The login activity is not finished here and stays below the menu in
                            // the back stack.
                            Intent intent = new Intent(activity_login.this, activity_menu.class);
                            startActivity(intent);
                        });



                    }

                    @Override
                    public void onFailure(String errorMessage, int codeError)
                    {
                        runOnUiThread(() -> {
                            loading_spinner.setVisibility(View.GONE);
                            Toast.makeText(activity_login.this,errorMessage, Toast.LENGTH_SHORT).show();
                            btn_login.setVisibility(View.VISIBLE);
                        });


                    }
                });

    }

    public void saveSettings(View view)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String loginValue = et_login.getText().toString();
        editor.putString("et_login", loginValue);

        String passwordValue = et_password.getText().toString();
        editor.putString("et_password", passwordValue);

        editor.apply();
    }
    /**
     * Only the user name is restored; the password field starts empty even though a password is
     * stored.
     */
    private void loadSettings()
    {
// Получаем доступ к сохраненным данным
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
// Считываем значения, передавая значение по умолчанию (вторым параметром)
        String et_loginValue = settings.getString("et_login", "");
// Устанавливаем сохраненные значения в поля
        et_login.setText(et_loginValue);
    }


 }
