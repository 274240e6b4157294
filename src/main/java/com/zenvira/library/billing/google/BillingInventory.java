package com.zenvira.library.billing.google;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for looking up products and purchases.
 */
public class BillingInventory {
    /**
     * Determines if a list of purchases contains a product.
     */
    public static boolean containsPurchase(List<Purchase> purchases, String productId) {
        return getPurchase(purchases, productId) != null;
    }

    /**
     * Finds a purchase based on its product ID.
     */
    public static Purchase getPurchase(List<Purchase> purchases, String productId) {
        // A null list or an empty or null id always yields null, so callers can pass unchecked
        // input.
        if(purchases == null || productId == null || productId.length() == 0) {
            return null;
        }

        for(int i = 0; i < purchases.size(); i++) {
            Purchase purchase = purchases.get(i);
            if(purchase == null) continue;

            // A purchase can cover several products, so every product id it lists is compared, not
            // just the first. Null entries in the list are skipped.
            List<String> products = purchase.getProducts();
            for(String p : products) {
                if(productId.equals(p)) {
                    return purchase;
                }
            }
        }
        return null;
    }

    /**
     * Removes a purchase from a list of purchases if it exists.
     */
    public static boolean removePurchase(List<Purchase> purchases, String productId) {
        Purchase purchase = getPurchase(purchases, productId);
        if(purchase == null) {
            return false;
        }
        // The same instance found above is removed, so only the first matching purchase goes and
        // any duplicates stay in the list.
        return purchases.remove(purchase);
    }

    /**
     * Returns the first product id of a purchase.
     */
    public static String getFirstProductId(Purchase purchase) {
        // This returns an empty string rather than null when there is no purchase or it lists no
        // products.
        if(purchase == null) return "";
        List<String> products = purchase.getProducts();
        if(products.size() == 0) {
            return "";
        }
        return products.get(0);
    }

    // PRODUCTS

    /**
     * Determines if a list of products contains a product.
     */
    public static boolean containsProduct(List<ProductDetails> products, String productId) {
        return getProductDetails(products, productId) != null;
    }

    /**
     * A list of productId strings from a list of products.
     */
    public static List<String> getAllProductIds(List<ProductDetails> products) {
        List<String> productIds = new ArrayList<>();
        if(products == null) {
            return productIds;
        }

        for(int i = 0; i < products.size(); i++) {
            // Entries are not checked for null here, unlike in the purchase lookups.
            productIds.add(products.get(i).getProductId());
        }

        return productIds;
    }

    /**
     * Finds details about a product.
     */
    public static ProductDetails getProductDetails(List<ProductDetails> products, String productId) {
        if(products == null || productId == null || productId.length() == 0) {
            return null;
        }

        for(int i = 0; i < products.size(); i++) {
            ProductDetails details = products.get(i);
            if(productId.equals(details.getProductId())) {
                return details;
            }
        }

        return null;
    }

    /**
     * Get the first product offer.
     *
     * @return The first detected offer, or null.
     */
    public static ProductDetails.SubscriptionOfferDetails getProductOffer(ProductDetails details) {
        if(details == null) {
            return null;
        }

        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        if(offers == null || offers.size() == 0) {
            return null;
        }

        // Only the first offer is used; any further offers for the subscription are ignored.
        return offers.get(0);
    }

    /**
     * Extract the product offer token.
     */
    public static String getProductOfferToken(ProductDetails details) {
        if(details == null) {
            return "";
        }

        String productType = details.getProductType();
        // Only subscriptions carry offer tokens; one-time products always yield an empty string.
        if("subs".equals(productType)) {
            ProductDetails.SubscriptionOfferDetails offer = getProductOffer(details);
            if(offer != null) {
                return offer.getOfferToken();
            }
        }
        return "";
    }

    /**
     * Utility to extract a product's offer pricing.
     */
    public static ProductDetails.PricingPhase getProductPricing(ProductDetails details) {
        ProductDetails.SubscriptionOfferDetails offer = getProductOffer(details);
        if(offer == null) {
            return null;
        }

        ProductDetails.PricingPhases pricePhases = offer.getPricingPhases();
        if(pricePhases == null) {
            return null;
        }

        List<ProductDetails.PricingPhase> pricings = pricePhases.getPricingPhaseList();
        if(pricings == null || pricings.size() == 0) {
            return null;
        }

        // The first pricing phase is taken. For an offer with a trial or intro phase, that is the
        // introductory price, not the recurring one.
        return pricings.get(0);
    }

    /**
     * Finds a product's pricing.
     * This utility assumes a product will have one offer only.
     *
     * @param products The list of products to inspect
     * @param productId The id of the product to check for
     * @return the pricing for the product or an empty string (non-null)
     */
    public static String getProductPrice(List<ProductDetails> products, String productId) {
        ProductDetails details = getProductDetails(products, productId);
        if(details == null) {
            return "";
        }

        String productType = details.getProductType();
        // One-time and subscription products keep their price in different structures. Any other
        // product type, or a missing price, gives an empty string.
        if("inapp".equals(productType)) {
            ProductDetails.OneTimePurchaseOfferDetails price = details.getOneTimePurchaseOfferDetails();
            if(price != null) {
                return price.getFormattedPrice();
            }
        }else if("subs".equals(productType)) {
            ProductDetails.PricingPhase pricing = getProductPricing(details);
            if(pricing != null) {
                return pricing.getFormattedPrice();
            }
        }

        return "";
    }

    /**
     * Returns the product description.
     */
    public static String getProductDescription(List<ProductDetails> products, String productId) {
        ProductDetails details = getProductDetails(products, productId);
        if(details == null) {
            return "";
        }

        return details.getDescription();
    }

    public static Purchase getPurchaseWithToken(List<Purchase> purchases, String purchaseToken) {
        if(purchases == null || purchaseToken == null || purchaseToken.length() == 0) {
            return null;
        }

        Purchase purchase;
        for(int i = 0; i < purchases.size(); i++) {
            purchase = purchases.get(i);
            // Unlike getPurchase, this lookup does not skip null entries in the list.
            if(purchaseToken.equals(purchase.getPurchaseToken())) {
                return purchase;
            }
        }

        return null;
    }

    public static boolean removePurchaseWithToken(List<Purchase> purchases, String purchaseToken) {
        Purchase purchase = getPurchaseWithToken(purchases, purchaseToken);
        if(purchase == null) {
            return false;
        }
        return purchases.remove(purchase);
    }
}
