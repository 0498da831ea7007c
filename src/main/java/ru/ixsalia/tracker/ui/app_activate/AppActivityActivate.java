/*
 * Activates the app with a four-digit PIN, then fetches a server address before handing over to
 * ExitActivity. The PIN field's TextWatcher enables the button only at exactly four characters and
 * toggles a clear icon, which the touch listener turns into a tap target. A click sends a stored
 * device key together with the PIN; a "done" result stores KEY3 and calls GetIp, which saves the
 * first list item's IP and Port. Both outcomes of GetIp open ExitActivity and finish this screen,
 * and all shared state lives in the "iTaxi" preferences.
 */
package ru.ixsalia.tracker.ui.app_activate;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

import ru.ixsalia.tracker.R;
import ru.ixsalia.tracker.data.model.ActivateResponse;
import ru.ixsalia.tracker.data.model.GetIpResponse;
import ru.ixsalia.tracker.databinding.ActivityAppActivateBinding;
import ru.ixsalia.tracker.network.AcivateApi;
import ru.ixsalia.tracker.network.SystemApi;
import ru.ixsalia.tracker.ui.app_exit.ExitActivity;

public class AppActivityActivate extends AppCompatActivity {

    private ActivityAppActivateBinding binding;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ru.ixsalia.tracker.databinding.ActivityAppActivateBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Starts disabled because the field starts empty; afterTextChanged is what enables it.
        binding.button.setEnabled(false);
        binding.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Checked here as well as in afterTextChanged, so a PIN of any other length is
                // never sent.
                if (binding.pinCodeActivate.getText().length() == 4) {

                    // These locals are captured by the Retrofit callback below, which runs after
                    // onClick has returned.
                    EditText pin_code_activate = binding.pinCodeActivate;
                    Button button = binding.button;
                    ProgressBar progressBarWaitSms = binding.progressBarWaitSms;
                    TextView dialog_message_textView1 = binding.dialogMessageTextView1;

                    final android.content.SharedPreferences prefs = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
                    // KEY2 is created once and then reused on every later activation; an empty
                    // stored value means none exists yet.
                    String KEY2 = prefs.getString("KEY2", "");

                    if(KEY2.equals("")){
                        // Shape of the key: "M", then the 28 hex characters from generateUUID,
                        // then "V", 30 characters in all.
                        KEY2="M"+generateUUID()+"V";
                        android.content.SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("KEY2", KEY2);
                        // commit writes synchronously, so the key is stored before the request
                        // that carries it is sent.
                        ed.commit();
                    }


                    // Sends the device key, the typed PIN, "Android " plus the OS release, the
                    // versionName from GetVerInfo and a fixed string.
                    AcivateApi.getInstance().getJSONApi().ActivateApp(KEY2, binding.pinCodeActivate.getText().toString(), "Android " + android.os.Build.VERSION.RELEASE, GetVerInfo(), "SoftTracker").enqueue(new Callback<ActivateResponse>() {
                        @Override
                        public void onResponse(Call<ActivateResponse> call, Response<ActivateResponse> response) {
                            // an error status has no body and is shown as a failure
                            if (response.body() == null) {
                                onFailure(call, new HttpException(response));
                                return;
                            }
                            progressBarWaitSms.setVisibility(View.INVISIBLE);
                            // Only the exact string "done" counts as success; any other Result
                            // takes the else branch and shows its Message.
                            if (response.body().Result.equals("done")) {
                                final android.content.SharedPreferences prefs = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("KEY3", response.body().KEY3);
                                // KEY3 must be committed before GetIp runs, because GetIp reads it
                                // back from preferences to send it.
                                ed.commit();
                                dialog_message_textView1.setText(response.body().Message);
                                // Disabling both views stops a second activation while GetIp is in
                                // flight.
                                pin_code_activate.setEnabled(false);
                                button.setEnabled(false);
                                GetIp();
                            } else {
                                // Clearing the field fires afterTextChanged, which disables the
                                // button until four characters are typed again.
                                pin_code_activate.setText("");
                                Snackbar.make(pin_code_activate, response.body().Message, Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ActivateResponse> call, Throwable t) {
                            progressBarWaitSms.setVisibility(View.INVISIBLE);
                            // Also reached from onResponse when the body is null, with an
                            // HttpException built from that response.
                            Snackbar.make(pin_code_activate, t.getMessage(), Snackbar.LENGTH_LONG).show();
                        }
                    });

                    // These run right after enqueue and before any callback, so the callbacks'
                    // INVISIBLE always follows this VISIBLE.
                    hideKeyboard();
                    binding.progressBarWaitSms.setVisibility(View.VISIBLE);
                }
            }
        });
        binding.pinCodeActivate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear icon shows only while there is text and the field has focus; the focus
                // listener re-sets the text so this check runs again on focus changes.
                if (s.length() > 0 && binding.pinCodeActivate.isFocused()) {
                    Drawable clearIcon = getResources().getDrawable(R.drawable.ic_clear_edit);
                    binding.pinCodeActivate.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
                } else {
                    binding.pinCodeActivate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }

                // With 3 or 5 characters the button is disabled; only exactly 4 enables it.
                if (binding.pinCodeActivate.getText().length() == 4) {
                    binding.button.setEnabled(true);
                } else {
                    binding.button.setEnabled(false);
                }

            }
        });


        binding.pinCodeActivate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean fokus) {
                EditText et = (EditText) view;
                // Setting the same text fires afterTextChanged, which re-reads isFocused and adds
                // or removes the clear icon.
                et.setText(et.getText().toString());
            }
        });
        binding.pinCodeActivate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Index of the right drawable in the array that getCompoundDrawables returns
                // (left, top, right, bottom).
                int DRAWABLE_RIGHT = 2;

                try {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (binding.pinCodeActivate.getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
                            int x = (int) motionEvent.getX();
                            int y = (int) motionEvent.getY();
                            Rect bounds = binding.pinCodeActivate.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds();
                            // Hit box for the clear icon with 10 px of slack on each side; for
                            // example, width 300, an icon 48 wide and right padding 12 give x from
                            // 242 to 298.
                            if (x >= (binding.pinCodeActivate.getWidth() - bounds.width() - 10) &&
                                    x <= (binding.pinCodeActivate.getWidth() - binding.pinCodeActivate.getPaddingRight() + 10) &&
                                    y >= (binding.pinCodeActivate.getPaddingTop() - 10) &&
                                    y <= (binding.pinCodeActivate.getHeight() - binding.pinCodeActivate.getPaddingBottom() + 10)) {
                                binding.pinCodeActivate.setText("");
                                binding.pinCodeActivate.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                binding.pinCodeActivate.requestFocus();
                                // Returning false leaves the touch unconsumed, so the EditText
                                // still handles it normally.
                                return false;
                            }

                        }
                    }
                    binding.pinCodeActivate.invalidate();
                } catch (Exception ignored) {
                }
                return false;
            }

        });


    }


    /**
     * Uses the decor view's window token, so no reference to the focused view is needed.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Returns this package's versionName, or the literal "ErrorPackage" when the package manager
     * can't find it; both requests send this value.
     */
    private String GetVerInfo() {
        String s = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            s = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            s = "ErrorPackage";
        }
        return s;
    }

    /**
     * Example: a 36-character random UUID loses its four hyphens to give 32 hex characters, and
     * substring(4) drops the first four, returning 28. The condition > 0 suffices because a UUID
     * string's first hyphen is at index 8, never 0.
     */
    private String generateUUID() {
        StringBuilder uuid = new StringBuilder(UUID.randomUUID().toString());
        while (uuid.indexOf("-") > 0) {
            uuid.deleteCharAt(uuid.indexOf("-"));
        }

        return uuid.toString().substring(4);
    }

    /**
     * Reads KEY3 back from preferences, so it must run after onResponse has committed it; it sends
     * the OS release, the model, the app version and KEY3 alongside fixed values.
     */
    private void GetIp() {
        android.content.SharedPreferences prefs = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
        String KEY3 = prefs.getString("KEY3", "");

        SystemApi.getInstance().getJSONApi().GetIp(android.os.Build.VERSION.RELEASE, android.os.Build.MODEL, "android_id", GetVerInfo(), "3", KEY3).enqueue(new Callback<List<GetIpResponse>>() {
            @Override
            public void onResponse(Call<List<GetIpResponse>> call, Response<List<GetIpResponse>> response) {
                // an error status or an empty list counts as a failure
                if (response.body() == null || response.body().isEmpty()) {
                    onFailure(call, new HttpException(response));
                    return;
                }
                // Only the first entry is used; the check above guarantees the list is not empty.
                GetIpResponse item = response.body().get(0);
                SharedPreferences prefs = getSharedPreferences("iTaxi", MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("IP", item.IP);
                editor.putString("Port", item.Port);
                editor.commit();
                // KEY3 is already committed at this point, so ExitActivity's startup check passes
                // and it does not send the user back here.
                Intent intent = new Intent(AppActivityActivate.this, ExitActivity.class);
                startActivityForResult(intent, 1);
                finish();
            }

            @Override
            public void onFailure(Call<List<GetIpResponse>> call, Throwable t) {
                // Failure still moves on; the IP and Port from any earlier run stay as they were.
                Intent intent = new Intent(AppActivityActivate.this, ExitActivity.class);
                startActivityForResult(intent, 1);
                finish();
            }
        });

    }


}
