/*
 * Runs a one-time in-app purchase through the Play Billing client and publishes its outcome as
 * LiveData for the UI. The class is both the connection-state listener and the purchase-update
 * listener for the client. Callers must set the public billingClient field before any callback or
 * onCleared runs, since each one dereferences it. When setup reports OK, the class queries details
 * for the "paid_version" INAPP product and posts the match to productDetails. Purchase updates are
 * turned into a PurchaseResult on purchaseResult, and a new purchase is acknowledged first;
 * onCleared ends the connection.
 */
package com.melrinia.tools.calendar.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.google.common.collect.ImmutableList;
import com.melrinia.tools.calendar.util.Logger;

import java.util.List;

/**
 * ViewModel for Billing
 */

public class BillingViewModel extends ViewModel implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * resultCode is one of the constants below; errorCode stays 0 except for ERROR, where it holds
     * the billing response code.
     */
    public class PurchaseResult {
        public static final int PURCHASED = 200;
        public static final int ALREADY_OWNED = 300;
        public static final int ERROR = 400;
        int resultCode;
        int errorCode;

        PurchaseResult(int result_code) {
            this.resultCode = result_code;
            this.errorCode = 0;
        }

        PurchaseResult(int result_code, int error_code) {
            this.resultCode = result_code;
            this.errorCode = error_code;
        }

        public int getResultCode() {
            return resultCode;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    public BillingClient billingClient;

    /**
     * Only the private MutableLiveData is written, through postValue, because billing callbacks
     * may arrive off the main thread; observers get the read-only view below.
     */
    private MutableLiveData<PurchaseResult> _purchaseResult = new MutableLiveData<PurchaseResult>();
    public LiveData<PurchaseResult> purchaseResult = _purchaseResult;

    private MutableLiveData<ProductDetails> _productDetails = new MutableLiveData<ProductDetails>();
    public LiveData<ProductDetails> productDetails = _productDetails;

    @Override
    protected void onCleared() {
        super.onCleared();

        // The connection is ended when the ViewModel is destroyed, and the field is then nulled so
        // the client is not reused.
        billingClient.endConnection();
        this.billingClient = null;
    }

    private static final String PRODUCT_ID = "paid_version";


    /**
     * A disconnect is ignored: productDetails keeps any value it already posted, and nothing
     * reconnects here.
     */
    @Override
    public void onBillingServiceDisconnected() {
    }

    /** Query the product details and publish the one matching 'PRODUCT_ID'. */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Only an OK setup leads to the product query; any other setup result leaves
        // productDetails without a value.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.debug("BillingClient is ready.");
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(PRODUCT_ID)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());

            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(productList)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener() {
                @Override
                public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult queryProductDetailsResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<ProductDetails> list =  queryProductDetailsResult.getProductDetailsList();
                        // Every entry whose id matches posts a value; if several matched in a row,
                        // postValue would deliver only the last one.
                        for(ProductDetails productDetail : list) {
                            if (PRODUCT_ID.equals(productDetail.getProductId())) {
                                _productDetails.postValue(productDetail);
                            }
                        }
                    }
                }

            });
        }
    }

    /** Handle the billingResult.
     * Post an error result if the result is unexpected. */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Each branch either posts nothing, posts PURCHASED, or posts ERROR with the raw response
        // code.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Logger.info("Success to purchase.");
                // With OK but a null list, nothing is handled and no result is posted.
                if(purchases!=null) {
                    for(Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                break;
            // A cancel posts no result, so observers see no change.
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Logger.info("USER_CANCELED");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Logger.info("Already owned");
                // An already-owned item is reported as PURCHASED, so the user is treated as
                // entitled rather than shown an error.
                _purchaseResult.postValue(new PurchaseResult(PurchaseResult.PURCHASED));
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            // Every listed and unlisted code lands here; for example, SERVICE_TIMEOUT posts
            // PurchaseResult(400, SERVICE_TIMEOUT).
            default:
                Logger.info("result code: " + billingResult.getResponseCode());
                _purchaseResult.postValue(new PurchaseResult(PurchaseResult.ERROR, billingResult.getResponseCode()));
                break;
        }
    }

    /**
     * Only purchases in the PURCHASED state that are not yet acknowledged are acted on. Pending
     * purchases and already-acknowledged ones post nothing.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Grant entitlement to the user.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // PURCHASED is posted only after the acknowledgement succeeds; a failed
                        // acknowledgement posts no result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            _purchaseResult.postValue(new PurchaseResult(PurchaseResult.PURCHASED));
                        }
                    }
                });
            }
        }
    }
}
