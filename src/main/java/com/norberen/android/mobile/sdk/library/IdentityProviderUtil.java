/*
 * Helpers over IdentityProvider values: a comparator that orders providers by host, a comparison
 * of provider lists that ignores order and is built on hashCode, and filling of the token
 * revocation parameter template.
 */
package com.norberen.android.mobile.sdk.library;

import android.widget.Adapter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IdentityProviderUtil
{
    /**
     * One shared instance; the comparator keeps no state.
     */
    public static final IdentityProviderHostComparator identityProviderHostComparator = new IdentityProviderHostComparator();

    static class IdentityProviderHostComparator implements Comparator<IdentityProvider>
    {
        @Override
        public int compare(IdentityProvider one, IdentityProvider two)
        {
             // The same reference, including both being null, compares equal; a null provider
             // sorts before any non-null one.
             if (one == two) {
                return 0;
            }
            if (null == one) {
                return -1;
            }
            if (null == two) {
                return 1;
            }
            String oneHost = one.getHost();
            String twoHost = two.getHost();
            // Ordinary case-sensitive String ordering of the parsed hosts.
            return oneHost.compareTo(twoHost);
        }
    }

    /**
     * Items that are not IdentityProviders are skipped. A null adapter becomes a null list, which
     * equals only a null two.
     */
    public static boolean equals(Adapter adapter, List<IdentityProvider> two)
    {
        List<IdentityProvider> adapterList = null;
        if (null != adapter) {
            adapterList = new ArrayList<>();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof IdentityProvider) {
                    adapterList.add((IdentityProvider) item);
                }
            }
        }
        return equals(adapterList, two);
    }

    /**
     * Compares element hash codes after sorting, so order does not matter: [A, B] and [B, A] give
     * the same sorted list and return true. The result is a comparison of the two sorted lists'
     * own hash codes.
     */
    public static boolean equals(List<IdentityProvider> one, List<IdentityProvider> two)
    {
        if (one == two) {
            return true;
        }

        if ((null == one) || (null == two)) {
            return false;
        }

        if (one.size() != two.size()) {
            return false;
        }

        List<Integer> hashesOne = new ArrayList<>();
        List<Integer> hashesTwo = new ArrayList<>();

        for (IdentityProvider current : one) {
            hashesOne.add(current.hashCode());
        }

        for (IdentityProvider current : two) {
            hashesTwo.add(current.hashCode());
        }

        Collections.sort(hashesOne);
        Collections.sort(hashesTwo);

        return (hashesOne.hashCode() == hashesTwo.hashCode());
    }

    /**
     * Returns null when the provider has no template. Each value is URL-encoded as UTF-8 before
     * substitution, and replace swaps every occurrence; a null access or refresh token leaves its
     * placeholder in the text.
     */
    static String formatTokenRevocationParameterString(
        IdentityProvider identityProvider, String refreshToken, String accessToken)
        throws UnsupportedEncodingException {

        String result = identityProvider.getTokenRevocationParameterFormatString();
        if (null != result) {
            result = result.replace(IdentityProvider.PARAMETER_FORMATTING_TAG_CLIENTID, URLEncoder.encode(identityProvider.getClientId(), "UTF-8"));

            result = result.replace(IdentityProvider.PARAMETER_FORMATTING_TAG_CLIENTSECRET, URLEncoder.encode(identityProvider.getClientSecret(), "UTF-8"));

            if (null != accessToken) {
                result = result.replace(IdentityProvider.PARAMETER_FORMATTING_TAG_ACCESSTOKEN, URLEncoder.encode(accessToken, "UTF-8"));
            }

            if (null != refreshToken) {
                result = result.replace(IdentityProvider.PARAMETER_FORMATTING_TAG_REFRESHTOKEN, URLEncoder.encode(refreshToken, "UTF-8"));
            }
        }
        return result;
    }


}
