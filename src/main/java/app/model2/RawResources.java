package app.model2;

import com.alrinex.fileexplorer.R;

/**
 * Raw resource identifiers, bound to the generated R.
 */
public abstract class RawResources {

	public static int privacyPolicyChinese = R.raw.privacy_policy_chinese;

}
