/*
 * Shows a spinner with a waiting message while it POSTs the device ID to api/teste_multidns.php
 * under the management base URL, then acts on the JSON reply. onCreate builds the view in code,
 * reads the ID and starts CallMultiDnsTask. The task stores the raw body or an error object in
 * responseString on a background thread, and onPostExecute runs processResponse on the main thread
 * 1.5 seconds later. A reply with success true opens SplashActivity in sync mode; any other reply
 * closes the screen.
 */
package com.talvilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.studio.gpcpro.iptv.api.ApiClient;
import com.studio.gpcpro.iptv.data.GerenciaAppRepository;
import com.studio.gpcpro.iptv.ui.splash.SplashActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class MultiDnsActivity extends Activity {
    private static final String TAG = "MultiDnsPHP";
    private static final String MULTI_DNS_URL = "api/teste_multidns.php";

    /**
     * Written by doInBackground on the background thread and read only by processResponse after
     * the delayed post.
     */
    private String responseString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // UI simples: spinner + texto sobre fundo transparente
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setBackgroundColor(Color.TRANSPARENT);
        
        android.widget.ProgressBar spinner = new android.widget.ProgressBar(this);
        spinner.setIndeterminate(true);
        // LayoutParams takes raw pixels, so the spinner is 150 by 150 pixels whatever the screen
        // density.
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(150, 150);
        spinner.setLayoutParams(params);
        layout.addView(spinner);
        
        android.widget.TextView text = new android.widget.TextView(this);
        text.setText("Sincronizando servidores extras, aguarde...");
        text.setTextSize(16);
        text.setTextColor(Color.WHITE);
        android.widget.LinearLayout.LayoutParams textParams = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.topMargin = 20;
        text.setLayoutParams(textParams);
        layout.addView(text);
        
        setContentView(layout);

        // Read on the main thread before the task starts and passed as its second parameter.
        String deviceId = fetchDeviceId();
        
        // Iniciar chamada
        new CallMultiDnsTask().execute(ApiClient.INSTANCE.getGERENCIA_BASE_URL() + MULTI_DNS_URL, deviceId);
    }

    private class CallMultiDnsTask extends AsyncTask<String, Void, Boolean> {
        
        /**
         * Returns true only when the server answers HTTP 200 and the body was read; every other
         * outcome leaves an error object in responseString and returns false.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the base URL plus MULTI_DNS_URL, params[1] the device ID, as passed from
            // onCreate.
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
                
                // Connect and each read throw after 30 seconds without progress, and the exception
                // lands in the catch below.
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
                    // readLine strips line breaks, so the body becomes one line before it is
                    // parsed.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();
                    responseString = response.toString();
                    return true;
                } else {
                    Log.e(TAG, "HTTP Error: " + responseCode);
                    // No success key is present here, so processResponse treats it as failure and
                    // shows its default message.
                    responseString = "{\"error\":\"HTTP Error: " + responseCode + "\"}";
                    return false;
                }

            } catch (Exception e) {
                Log.e(TAG, "Erro na requisição", e);
                responseString = "{\"error\":\"Erro na requisição: " + e.getMessage() + "\"}";
                return false;
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        /**
         * The Boolean is unused because processResponse decides from the JSON, and isDestroyed
         * skips the call if the screen closed during the wait.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            // Pequeno atraso antes de processar a resposta
            new Handler().postDelayed(() -> { if (!isDestroyed()) processResponse(); }, 1500);
        }
    }

    /**
     * Parsed success true opens the Splash; false or a missing key closes the screen after 1.5
     * seconds; text that is not JSON shows a generic toast and finishes at once.
     */
    private void processResponse() {
        try {
            JSONObject json = new JSONObject(responseString);
            String message = json.optString("message", "Erro desconhecido");
            boolean success = json.optBoolean("success", false);

            // Shown for both outcomes, with the server's message or the default text.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            if (success) {
                // Sucesso: abre a Splash em modo de sincronização
                Intent intent = new Intent(this, SplashActivity.class);
                intent.putExtra("sync_mode", true); 
                // CLEAR_TOP removes activities above an existing instance of the target in its
                // task, and NEW_TASK allows a new task; finish then drops this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            } else {
                // Erro: fecha a tela após um breve atraso
                new Handler().postDelayed(() -> finish(), 1500);
            }

        } catch (Exception e) {
            Toast.makeText(this, "Erro ao processar resposta", Toast.LENGTH_LONG).show();
            Log.e(TAG, "Erro ao processar JSON", e);
            finish();
        }
    }

    /**
     * Asks GerenciaAppRepository for the header device ID; called once from onCreate.
     */
    private String fetchDeviceId() {
        return new GerenciaAppRepository(this).getMacHeaderDeviceId();
    }
}
