/*
 * Declares an activity that adds no members and inherits all behavior from AbsWXCallbackActivity.
 */
package cn.renririo.mobile.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
