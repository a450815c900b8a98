package com.garbetro.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.garbetro.app.GarbeTroApplication;
import com.garbetro.app.R;

/**
 * Registration, step 1: the user's gender
 */
public class CreateUserMasterStep1 extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.activity_create_user_master_1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.setTitle(R.string.str_create_master_registration);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        findViewById(R.id.create_master_male_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next("M");
            }
        });
        findViewById(R.id.create_master_female_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next("F");
            }
        });
    }

    private void next(String sex) {
        Intent intent = new Intent(this, CreateUserMasterStep2.class);
        intent.putExtra("sex", sex);
        startActivityForResult(intent, GarbeTroApplication.NEW_ACTIVITY);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right_low, R.anim.slide_in_right);
    }
}
