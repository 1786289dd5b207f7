/*
 * Makes the shop requests to the game server through RestClient: the price of a deck, a payment
 * page address for buying one, and the list of past purchases to restore. Each request is
 * asynchronous and reports to its ResultsListener from the response handler. A response counts as
 * success only when the HTTP status is 200, the JSON "status" field equals "ok" and the expected
 * field is present; every other outcome calls onFailure. The purchase and restore requests need
 * the user's email address and send nothing when it is unavailable.
 */
package za.co.norberex.kophou.services;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import za.co.norberex.kophou.util.Helper;
import za.co.norberex.kophou.util.UserEmailFetcher;

public class ShopService  {

    // shared singular entry point
    private static ShopService sInstance = null;

    public IShopServiceDelegate delegate;

    /**
     * Created on first call and returned on every later call.
     */
    public static ShopService getInstance() {
        if (sInstance == null) {
            sInstance = new ShopService();
        }
        return sInstance;
    }

    /**
     * Returns the cost of the premium product.
     *
     * @param deckId
     * @param aListener
     */
    public void requestProductPricing(int deckId, final ResultsListener<Integer> aListener) {
        // The deck id forms part of the path, so deck 7 asks for "/deck/pricing/7".
        RestClient.get("/deck/pricing/" + deckId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (statusCode == 200) {
                    try {
                        if (response.has("status") &&
                                response.getString("status").equals("ok")) {
                            if (response.has("price")) {
                                // getInt throws when "price" is not a number, and that lands in
                                // the catch below as a failure.
                                aListener.onSuccess(response.getInt("price"));
                            } else {
                                aListener.onFailure(new Throwable());
                            }
                        } else {
                            aListener.onFailure(new Throwable());
                        }
                    } catch (Exception e) {
                        // Parsing errors are replaced by a bare Throwable, so the listener gets no
                        // cause or message.
                        aListener.onFailure(new Throwable());
                    }
                } else {
                    aListener.onFailure(new Throwable());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // A failure with a non-JSON body also passes a bare Throwable, while the JSON
                // variant below passes the library's own throwable.
                aListener.onFailure(new Throwable());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                aListener.onFailure(throwable);
            }
        });
    }

    /**
     * Requests a url that'll take the user to the payment page.
     *
     * @param deckId
     * @param aListener
     * @return false if we couldn't make a request
     */
    public boolean requestProductPurchase(int deckId, final ResultsListener<String> aListener) {
        boolean success;
        // The email address serves as the user id; when it is null the method returns false and
        // the listener is never called.
        String userId = UserEmailFetcher.getEmail();

        if (userId == null) {
            success = false;
        } else {
            RequestParams params = new RequestParams();
            String deviceId = Helper.deviceId();
            // The device id and user id go to the server as query parameters on the GET.
            params.add("deviceId", deviceId);
            params.add("userId", userId);

            RestClient.get("/deck/purchase/" + deckId, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        try {
                            if (response.has("status") && response.getString("status").equals("ok")) {
                                if (response.has("redirectUrl")) {
                                    // The value of "redirectUrl" is passed to the caller as is,
                                    // without checking its format.
                                    aListener.onSuccess(response.getString("redirectUrl"));
                                } else {
                                    aListener.onFailure(new Throwable());
                                }
                            } else {
                                aListener.onFailure(new Throwable());
                            }
                        } catch (Exception e) {
                            aListener.onFailure(new Throwable());
                        }
                    } else {
                        aListener.onFailure(new Throwable());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    aListener.onFailure(new Throwable());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    aListener.onFailure(throwable);
                }
            });
            // True means only that the request was sent; whether the purchase link arrived is
            // reported later through the listener.
            success = true;
        }
        return success;
    }

    public boolean requestPurchaseRestore(final ResultsListener<JSONArray> aListener) {
        boolean success;
        String userId = UserEmailFetcher.getEmail();

        if (userId == null) {
            success = false;
        } else {
            RequestParams params = new RequestParams();
            // Restoring sends only the user id, with no device id, so purchases are looked up per
            // user.
            params.add("userId", userId);
            RestClient.get("/shop/restore", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        try {
                            if (response.has("status") && response.getString("status").equals("ok")) {
                                if (response.has("purchases")) {
                                    // The "purchases" array is handed over unchanged; the format
                                    // of its elements is not checked here.
                                    aListener.onSuccess(response.getJSONArray("purchases"));
                                } else {
                                    aListener.onFailure(new Throwable());
                                }
                            } else {
                                aListener.onFailure(new Throwable());
                            }
                        } catch (Exception e) {
                            aListener.onFailure(new Throwable());
                        }
                    } else {
                        aListener.onFailure(new Throwable());
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    aListener.onFailure(new Throwable());
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    aListener.onFailure(throwable);
                }
            });

            success = true;
        }
        // As with a purchase, false means nothing was sent and the listener will not be called.
        return success;
    }

    public interface IShopServiceDelegate {

    }

}
