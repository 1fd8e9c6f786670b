/*
 * Fills the details layout from the AppEntity passed in the "entity" extra and links the settings
 * button to the system page of that package.
 */
package com.seldetor.trace.app;

import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetor.trace.activity.LockSecretaryActivity;
import com.seldetor.trace.app.i.AppUtils;
import com.seldetor.trace.app.model.AppEntity;
import com.ixvomex.trace_wechat.R;

/**
 * Details of one installed app from the app manager: icon, name, package, version and APK path,
 * with the system settings page of the app one tap away.
 */
public class AppDetailsActivity extends LockSecretaryActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_app_details;
    }

    @Override
    protected void initViews() {
        AppEntity entity = (AppEntity) getIntent().getSerializableExtra("entity");
        setTitle(entity.getAppName());
        ImageView iconView = findViewById(R.id.app_icon);
        // The extra carries no icon, because the field is transient, so the icon is looked up
        // again by package name. If the package is no longer installed, the launcher icon is shown
        // instead.
        try {
            iconView.setImageDrawable(getPackageManager().getApplicationIcon(entity.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            iconView.setImageResource(R.mipmap.ic_launcher);
        }
        ((TextView) findViewById(R.id.app_name)).setText(entity.getAppName());
        ((TextView) findViewById(R.id.app_package)).setText(entity.getPackageName());
        ((TextView) findViewById(R.id.app_version)).setText(entity.getVersionName());
        ((TextView) findViewById(R.id.app_path)).setText(entity.getPath());
        findViewById(R.id.app_settings).setOnClickListener(v -> AppUtils.openAppSettings(this, entity.getPackageName()));
    }
}
