/*
 * Shows the merchant's profile from global fields in MainApplication: name, review status,
 * address, contact name and a masked phone number. It also wires two entries that open
 * CompleteInfo. Nothing is loaded from the network; the values are read once in onCreate.
 */
package com.landevo.android.merchant.activity.personal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.activity.registration.CompleteInfo;
import com.landevo.android.merchant.tool.MainApplication;
import com.landevo.android.merchant.tool.handler.ActivityHandler;

public class PersonalInfo extends AbstractActivity {
    TextView name;
    TextView status;
    TextView address;
    TextView personName;
    TextView phone;
    TextView changeInfo;
    View back;
    ActivityHandler activityHandler = new ActivityHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);
        showStatusBar();
        int statusBarHeight = getStatusBarHeight();
        RelativeLayout head = (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) head.getLayoutParams();
        linearParams.height = statusBarHeight;
        head.setLayoutParams(linearParams); //使设置好的布局参数应用到控件

        name = (TextView) findViewById(R.id.name);
        // Sets the name with no null check, unlike the address and contact fields below.
        name.setText(MainApplication.merchantName);

        status = (TextView) findViewById(R.id.status);
        // Only values 1 to 5 set a status text. Any other value, such as the 0 that Setting writes
        // on logout, leaves the layout's own text.
        switch (MainApplication.wetherCompleteInfo) {
            case 1:
                status.setText("未完善信息");
                break;
            case 2:
                status.setText("审核中");
                break;
            case 3:
                status.setText("审核通过");
                break;
            case 4:
                status.setText("账户被禁");
                break;
            case 5:
                status.setText("审核拒绝");
                break;
        }
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the status opens CompleteInfo only in state 5; in every other state the
                // tap does nothing.
                if (MainApplication.wetherCompleteInfo == 5) {
                    Intent intent = new Intent(PersonalInfo.this, CompleteInfo.class);
                    startActivity(intent);
                }
            }
        });
        address = (TextView) findViewById(R.id.addressDetail);
        // A null address or contact leaves the layout's default text in place.
        if (MainApplication.address != null) {
            address.setText(MainApplication.address);
        }

        personName = (TextView) findViewById(R.id.personName);
        if (MainApplication.contact != null)
            personName.setText(MainApplication.contact);
        phone = (TextView) findViewById(R.id.phoneText);
        // Only an 11-character number is shown, with its middle four characters hidden. For
        // example, "12345678901" becomes "123xxxx8901", and any other length leaves the field at
        // its layout text.
        if (MainApplication.contactNo != null && MainApplication.contactNo.length() == 11)
            phone.setText(MainApplication.contactNo.substring(0, 3) + "xxxx" + MainApplication.contactNo.substring(7, 11));
        changeInfo = (TextView) findViewById(R.id.changeInfo);

        changeInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the status entry, this opens CompleteInfo in every state.
                Intent intent = new Intent(PersonalInfo.this, CompleteInfo.class);
                startActivity(intent);
            }
        });

        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }
}
