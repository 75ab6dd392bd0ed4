/*
 * Answers a launcher's request to create a home-screen shortcut. It builds a result intent whose
 * target starts SwitchRMActivity, gives it a label and the app icon, returns it, and finishes in
 * onCreate without showing any layout.
 */
package com.welnebex.readingmode2.shortcut;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.welnebex.readingmode2.R;
import com.welnebex.readingmode2.impl.SwitchRMActivity;

public class ShortcutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent shortcutIntent = new Intent(this, SwitchRMActivity.class);

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Enable/Disable Reading Mode");
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // RESULT_OK with these extras tells the requesting launcher to add the shortcut; any other
        // result makes it add nothing.
        setResult(RESULT_OK, intent);
        finish();
    }
}
