/*
 * Shows a registration confirmation screen with a header sized to the status bar. Tapping the
 * confirm view stores 2 in the shared MainApplication.wetherCompleteInfo field and closes the
 * activity.
 */
package com.landevo.android.merchant.activity.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landevo.android.merchant.R;
import com.landevo.android.merchant.activity.AbstractActivity;
import com.landevo.android.merchant.tool.MainApplication;

public class RegConfirm extends AbstractActivity {
    View confirm;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg_confirm);
        showStatusBar();
        // Gives the header the status bar's height. The cast requires the header's parent to be a
        // LinearLayout; any other parent throws ClassCastException.
        RelativeLayout relativeLayout= (RelativeLayout) findViewById(R.id.head_layout);
        LinearLayout.LayoutParams layoutParams= ( LinearLayout.LayoutParams) relativeLayout.getLayoutParams();
        layoutParams.height = getStatusBarHeight();
        relativeLayout.setLayoutParams(layoutParams);
        confirm=findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value is written before finish() so it is already stored when this screen
                // closes.
                MainApplication.wetherCompleteInfo = 2;
                RegConfirm.this.finish();
            }
        });
    }
}
