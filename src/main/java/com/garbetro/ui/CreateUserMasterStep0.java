package com.garbetro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;

/**
 * First screen of a new user: register or log in to an existing account
 */
public class CreateUserMasterStep0 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user_master_0);

        findViewById(R.id.create_master_register_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CreateUserMasterStep0.this, CreateUserMasterStep1.class),
                        GarbeTroApplication.NEW_ACTIVITY);
            }
        });
        findViewById(R.id.create_master_login_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CreateUserMasterStep0.this, LoginAuthorizationActivity.class),
                        GarbeTroApplication.CHILD_ACTIVITY);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the wizard or the login has ended
        if (resultCode != RESULT_CANCELED) {
            finish();
        }
    }
}
