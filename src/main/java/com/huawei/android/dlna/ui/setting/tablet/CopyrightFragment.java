package com.huawei.android.dlna.ui.setting.tablet;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.huawei.android.dlna.R;

/** Statement of Copyright */
public class CopyrightFragment extends Fragment {
    private TextView copyright;
    private TextView product;
    private TextView satoshi;
    private TextView license;
    private TextView address;
    private View view;
    private static final int CTT_RESTART_WAIT = 3000;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.copyright, null);
        copyright = (TextView) view.findViewById(R.id.copyright);
        product = (TextView) view.findViewById(R.id.product);
        satoshi = (TextView) view.findViewById(R.id.satoshi);
        license = (TextView) view.findViewById(R.id.license);
        address = (TextView) view.findViewById(R.id.address);
        copyright.setText(R.string.setting_copyright_body);
        product.setText(R.string.setting_copyright_body01);
        satoshi.setText(R.string.setting_copyright_body02);
        license.setText(R.string.setting_copyright_body03);
        address.setText(R.string.setting_copyright_body04);
        address.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {     
                browser();
            }
        });
        return view;
    }
    
    private void browser() {
        // The link comes from the R.string.BrowserAddress resource. If no activity handles the
        // VIEW intent, startActivity throws ActivityNotFoundException, which is not caught here.
        Uri myBlogUri = Uri.parse(getString(R.string.BrowserAddress));
        Intent intent=new Intent("android.intent.action.VIEW",myBlogUri);
        startActivity(intent);      
    }
}
