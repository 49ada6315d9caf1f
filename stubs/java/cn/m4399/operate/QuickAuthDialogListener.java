// A plain stand-in for the carrier one-key sign-in service (a sign-in service, not rebuilt): asks the app to let
// the user choose one of the accounts bound to the phone number.
package cn.m4399.operate;

import java.util.List;

public interface QuickAuthDialogListener {
    void onShow(String hint, List<AccountEntry> accountEntries);
}
