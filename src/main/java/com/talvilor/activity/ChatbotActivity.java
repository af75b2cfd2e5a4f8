/*
 * Shows a percentage progress screen while it POSTs the device ID to api/teste.php under the
 * management base URL, then chooses the next screen from the JSON reply. onCreate sets the view,
 * starts the timed progress ticks and launches CallChatbotTask. The task stores the raw body in
 * responseString on a background thread, and onPostExecute schedules processResponse on the main
 * thread 4.5 seconds later. The progress fields are shared with PlayMaxProgressRunnable, which
 * calls updatePlayMaxProgress until completePlayMaxProgress or onDestroy removes it.
 */
package com.talvilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.studio.gpcpro.iptv.api.ApiClient;
import com.studio.gpcpro.iptv.data.GerenciaAppRepository;
import com.studio.gpcpro.iptv.ui.login.LoginActivity;
import com.studio.gpcpro.iptv.ui.splash.SplashActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ChatbotActivity extends Activity {
    private static final String TAG = "ChatbotPHP";
    private static final String CHATBOT_URL = "api/teste.php";

    /**
     * Holds either the reply body or a small object with only an error key; written on the task's
     * background thread and read by processResponse only after onPostExecute has run.
     */
    private String responseString = "";
    private ProgressBar pmProgressBar;
    private TextView pmProgressText;
    private Handler pmProgressHandler;
    private Runnable pmProgressRunnable;
    /**
     * Bar percent, kept between 0 and 100: set to 5 at start, raised by each tick and forced to
     * 100 on success.
     */
    private int pmProgressValue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Play Max premium progress UI
        int layoutId = getResources().getIdentifier(
                "activity_chatbot_playmax",
                "layout",
                getPackageName()
        );
        // A zero identifier means no layout of that name exists in the package; the bar and text
        // lookups then fail too, and every progress update skips them through its null checks.
        if (layoutId != 0) {
            setContentView(layoutId);
        } else {
            // Fallback: transparente (caso layout seja removido)
            android.widget.FrameLayout layout = new android.widget.FrameLayout(this);
            layout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(layout);
        }
        
        // Ticks start before the request is sent, so the bar moves during the network wait.
        initPlayMaxProgressUi();

        String deviceId = fetchDeviceId();
        
        // Iniciar chamada
        new CallChatbotTask().execute(ApiClient.INSTANCE.getGERENCIA_BASE_URL() + CHATBOT_URL, deviceId);
    }

    /**
     * Takes the URL and device ID as its two parameters and returns true only for an HTTP 200
     * reply whose body was read.
     */
    private class CallChatbotTask extends AsyncTask<String, Void, Boolean> {
        
        @Override
        protected Boolean doInBackground(String... params) {
            String urlString = params[0];
            String deviceId = params[1];
            
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Compatibilidade com painel PHP
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setRequestProperty("Accept", "application/json");
                
                // Cabeçalho "device-id"
                conn.setRequestProperty("device-id", deviceId);
                
                // Connect and each read throw after 30 seconds without progress, which lands in
                // the catch block below.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);

                // Mesmo ID enviado em device_id, app_device_id e mac_address
                String postData = "device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                                  "&app_device_id=" + URLEncoder.encode(deviceId, "UTF-8") +
                                  "&mac_address=" + URLEncoder.encode(deviceId, "UTF-8");

                // The body must be written and the stream closed before getResponseCode sends the
                // request and waits for the status.
                OutputStream os = conn.getOutputStream();
                os.write(postData.getBytes());
                os.flush();
                os.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line before
                    // parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    responseString = response.toString();
                    return true;
                } else {
                    Log.e(TAG, "HTTP Error: " + responseCode);
                    // This body has no success key, so processResponse reads success as false and
                    // shows its default message.
                    responseString = "{\"error\":\"HTTP Error: " + responseCode + "\"}";
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG, "Erro na requisição", e);
                responseString = "{\"error\":\"Erro na requisição: " + e.getMessage() + "\"}";
                return false;
            } finally {
                // Runs on every path, including after a return, so the connection is released on
                // success, an HTTP error or an exception.
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * The Boolean is not consulted, because processResponse decides from the JSON; isDestroyed
         * stops the delayed call if the screen closed during the wait.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Mantém a barra em loop + animação até o breve atraso (evita “pular” direto para 100%)
            new Handler().postDelayed(() -> { if (!isDestroyed()) processResponse(); }, 4500);
        }
    }

    /**
     * Parsed success true leads to one of two screens, false or a missing key closes this one
     * after 1.5 seconds, and text that is not JSON shows a generic toast and finishes at once.
     */
    private void processResponse() {
        try {
            JSONObject json = new JSONObject(responseString);
            String message = json.optString("message", "Erro desconhecido");
            boolean success = json.optBoolean("success", false);

            if (success) {
                // On failure the bar is not completed and keeps ticking until onDestroy removes
                // the runnable.
                completePlayMaxProgress();
            }

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            if (success) {
                // Verifica se o fluxo calculado é EXTRA DNS
                boolean isExtraDns = json.optBoolean("extra_dns_enabled", false);
                
                if (isExtraDns) {
                    // Se for Extra DNS, envia para Login automático
                    String user = json.optString("username", "");
                    String pass = json.optString("password", "");
                    // Missing credentials become empty strings and a missing reseller_code becomes
                    // "11"; all three reach LoginActivity as extras.
                    String reseller = json.optString("reseller_code", "11");

                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("auto_login", true);
                    intent.putExtra("auto_login_username", user);
                    intent.putExtra("auto_login_password", pass);
                    intent.putExtra("auto_login_reseller", reseller);
                    intent.putExtra("sync_mode", true);
                    // CLEAR_TOP closes activities above an existing instance of the target in its
                    // task, and NEW_TASK allows it to start in a new task; finish then removes
                    // this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Se NÃO for Extra DNS, vai para a SPLASH em modo de sincronização
                    Intent intent = new Intent(this, SplashActivity.class);
                    intent.putExtra("sync_mode", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            } else {
                // Erro: fecha a tela após um breve atraso
                new Handler().postDelayed(() -> finish(), 1500);
            }

        } catch (Exception e) {
            // Reached when responseString is not valid JSON, for example an empty or non-JSON body
            // sent with status 200.
            Toast.makeText(this, "Erro ao processar resposta", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Erro ao processar JSON", e);
            finish();
        }
    }

    private String fetchDeviceId() {
        return new GerenciaAppRepository(this).getMacHeaderDeviceId();
    }

    /**
     * Any exception here is only logged, so the request still runs without a working bar.
     */
    private void initPlayMaxProgressUi() {
        try {
            // Não depende de imports de R: pega ids por nome
            android.content.res.Resources res = getResources();
            String pkg = getPackageName();
            // Either lookup may return 0, leaving its field null for the rest of the screen's
            // life.
            int barId = res.getIdentifier("pm_progress_bar", "id", pkg);
            int txtId = res.getIdentifier("pm_progress_percent", "id", pkg);

            if (barId != 0) pmProgressBar = findViewById(barId);
            if (txtId != 0) pmProgressText = findViewById(txtId);

            // Valor inicial (5%)
            pmProgressValue = 5;
            if (pmProgressBar != null) pmProgressBar.setProgress(pmProgressValue);
            if (pmProgressText != null) pmProgressText.setText("5%");

            // Avanço periódico da barra enquanto verifica
            pmProgressHandler = new Handler();
            pmProgressRunnable = new PlayMaxProgressRunnable(this);
            pmProgressHandler.postDelayed(pmProgressRunnable, 350);
        } catch (Exception e) {
            Log.e(TAG, "Erro ao iniciar progresso Play Max", e);
        }
    }

    /**
     * Called by PlayMaxProgressRunnable; it reposts the same runnable every 250 ms even after
     * reaching 100, until removeCallbacks runs.
     */
    public void updatePlayMaxProgress() {
        if (pmProgressValue < 100) {
            // Incremento que desacelera conforme avança
            final int step = (pmProgressValue < 30) ? 12 : (pmProgressValue < 70) ? 8 : 4;
            pmProgressValue = Math.min(100, pmProgressValue + step);

            setPlayMaxProgressValue(pmProgressValue);
        }

        if (pmProgressHandler != null && pmProgressRunnable != null) {
            pmProgressHandler.postDelayed(pmProgressRunnable, 250);
        }
    }

    private void setPlayMaxProgressValue(int value) {
        if (pmProgressBar != null) pmProgressBar.setProgress(value);
        if (pmProgressText != null) pmProgressText.setText(value + "%");
    }

    /**
     * removeCallbacks drops the pending tick, so the value is neither advanced nor reposted after
     * it is set to 100.
     */
    public void completePlayMaxProgress() {
        pmProgressValue = 100;
        setPlayMaxProgressValue(100);
        if (pmProgressHandler != null && pmProgressRunnable != null) {
            pmProgressHandler.removeCallbacks(pmProgressRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending ticks so the runnable does not touch a destroyed activity; the delayed
        // processResponse post is not removed here, and it skips a destroyed activity.
        if (pmProgressHandler != null && pmProgressRunnable != null) {
            pmProgressHandler.removeCallbacks(pmProgressRunnable);
        }
        super.onDestroy();
    }
}
