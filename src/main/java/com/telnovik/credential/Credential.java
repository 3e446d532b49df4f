/*
 * Builds a Bundle of login details keyed by FAIL_CODE: the value "OK" comes with USERNAME and
 * PASSWORD, any other code with a FAIL_DESC text instead.
 */
package com.telnovik.credential;

import android.os.Bundle;

public class Credential {
	public static Bundle  getCredential() {
		boolean getCredentialSuccessfully = true;
		
		Bundle credential = new Bundle();
		if (getCredentialSuccessfully) {
			credential.putString("FAIL_CODE", "OK");
			credential.putString("USERNAME", "testuser");
			credential.putString("PASSWORD", "PASSWORD_PLACEHOLDER");
		} else {
			credential.putString("FAIL_CODE", "FAIL_XXX_XXX");
			credential.putString("FAIL_DESC", "由于某种原因获取登录信息失败了(FAIL_XXX_XXX)");
		}
		
		return credential;
	}
}
