// Stand-in for Google Play Services (common): the account picker intent GoogleAccountCredential
// asks for. Plain: the intent carries Play Services' action and the offered account types; no
// picker is installed here.
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts,
            String[] allowableAccountTypes, boolean alwaysPromptForAccount, String descriptionOverrideText,
            String addAccountAuthTokenType, String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        intent.putExtra("selectedAccount", selectedAccount);
        return intent;
    }
}
