/*
 * Static page that shows the transport agreement, with a titled header, a back button and no
 * footer, its content inflated from a layout resource.
 */
package com.rennotia.jingbo.transport;

import android.view.ViewGroup;

/**
 * 运输协议页面
 */
public class TransportAgreementActivity extends BaseActivity {
    @Override
    protected void onConentViewLoad(ViewGroup parent) {
        initLayoutMode(VIEW_MODE.HEADER_WITH_TITLE);
        initLayoutMode(VIEW_MODE.HEADER_WITH_BACK);
        initLayoutMode(VIEW_MODE.NO_FOOTER);
        setTitle("运输协议");

        inflater.inflate(R.layout.activity_transport_aggrement, parent);
    }
}
