/*
 * Shows the command labels as a tappable list and sends the matching SMS command, followed by the
 * configured code, to the configured phone number. A tap reads the preferences into fields, builds
 * the message, and then either proceeds at once or first asks for the SEND_SMS permission; the
 * permission callback re-enters sendSmsAction, which relies on those same fields. sendSmsAction
 * opens the preference screen when the number or code is unset, and otherwise calls sendSms
 * directly or through a confirmation dialog, depending on the stored choice.
 */
package in.nyaa.autolissms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class MainActivity extends AppCompatActivity {

    private ListDataAdapter dataAdapter;
    private ListView listView;

    /**
     * Set by each list tap and read later by sendSmsAction, sendSms and showDialog, possibly after
     * the permission round trip, so they must be filled before any of those run.
     */
    private String currentSmsCommand;
    private String currentSmsMessage;
    private String currentAutolisAction;

    private String autolisNumber;
    private String autolisCode;

    /**
     * Snapshot of the preferences taken at the last tap, so changes made in settings take effect
     * from the next tap.
     */
    private boolean sendWithoutConfirmation;
    private boolean vibrateOnSmsSend;

    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    private final int CURRENT_API = android.os.Build.VERSION.SDK_INT;
    private final int REQUEST_SMS = 22;
    private final String NOTHING = "n/a";
    private final int VIBRATE_TIME = 250; // in milliseconds

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // With readAgain false, the XML defaults are written only the first time, which keeps
        // values the user has already changed.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        listView = findViewById(R.id.listView);

        List<String> commandLabels = new ArrayList<>();
        dataAdapter = new ListDataAdapter(this);

        // TreeSet orders the labels by natural String order, so the list is alphabetical by label
        // rather than in the order data() inserts them.
        SortedSet<String> keys = new TreeSet<>(dataAdapter.data().keySet());
        for (String key : keys) {
            commandLabels.add(key);
        }

        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(
                        this, android.R.layout.simple_list_item_1, commandLabels);

        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

                autolisNumber = sharedPrefs.getString("autolisPhoneNumber", NOTHING);
                autolisCode = sharedPrefs.getString("autolisCode", NOTHING);
                sendWithoutConfirmation = sharedPrefs.getBoolean("sendWithoutConfirmation", false);
                vibrateOnSmsSend = sharedPrefs.getBoolean("vibrateOnSmsSend", false);

                String item = ((TextView) view).getText().toString();

                // The tapped row's text is one of the keys used to fill the list, so the lookup
                // finds its command. Example: a label mapped to "19# 1" with the code stored as
                // 1234 gives the message "19# 1 1234".
                currentSmsCommand = dataAdapter.data().get(item);
                currentSmsMessage = currentSmsCommand + " " + autolisCode;
                currentAutolisAction = item;

                // getActivity() supplies the Activity here because inside the anonymous listener,
                // this would refer to the listener. If permission is missing, the answer arrives
                // in onRequestPermissionsResult under REQUEST_SMS.
                boolean hasPermission = (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
                if (hasPermission) {
                    sendSmsAction();
                } else {
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.SEND_SMS},
                            REQUEST_SMS);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void vibrateSend() {
        if (vibrateOnSmsSend) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_TIME);
        }
    }

    public Activity getActivity() {
        return this;
    }

    public void sendSmsAction() {
        // NOTHING is the default when a preference is unset, and a cleared number is empty. Both the
        // number and the code must be set, or the user is sent to the preference screen instead.
        if (!autolisNumber.equals(NOTHING) && !autolisNumber.isEmpty() && !autolisCode.equals(NOTHING)) {
            if (sendWithoutConfirmation) {
                sendSms();
            } else {
                showDialog();
            }
        } else {
            Intent intent = new Intent();
            intent.setClassName(this, "in.nyaa.autolissms.MyPreferenceActivity");
            startActivity(intent);
            showToast(R.string.set_up_preferences);
        }
    }

    public void sendSms() {
        SmsManager smsManager = SmsManager.getDefault();
        // No sent or delivery PendingIntents are passed, so the toast below follows the call
        // itself, not a confirmed delivery.
        smsManager.sendTextMessage(autolisNumber, null, currentSmsMessage, null, null);
        vibrateSend();
        showToast(R.string.message_sended);
    }

    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // A char plus a String concatenates as text, giving for example "[19# 1] " followed by the
        // prompt; the dialog shows the command without the code.
        builder.setMessage('[' + currentSmsCommand + "] " + getString(R.string.are_you_sure))
                .setTitle(currentAutolisAction);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendSms();
                    }
                });
        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling only reports the choice, and the fields stay set until the
                        // next tap.
                        showToast(R.string.sms_cancelled);
                    }
                });

        builder.create().show();
    }

    public void showToast(int message) {
        Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SMS:
                // An empty grantResults array, as when the request is interrupted, counts as
                // denied here.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSmsAction();
                } else {
                    showToast(R.string.sms_denied);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings entry opens the same preference activity that sendSmsAction falls back to
        // when the number or code is missing.
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent();
                intent.setClassName(this, "in.nyaa.autolissms.MyPreferenceActivity");
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
