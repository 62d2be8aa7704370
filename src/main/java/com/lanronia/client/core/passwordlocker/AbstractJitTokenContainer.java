package com.lanronia.client.core.passwordlocker;

import com.lanronia.client.core.types.AbstractLazyInitializedObject;

/**
 * Lazily builds one token container of type T for the requested product and SKU, falling back to
 * less specific requests when the exact one yields nothing.
 */
public abstract class AbstractJitTokenContainer<T extends PasswordLockerTokenContainer> extends AbstractLazyInitializedObject<T> {
	/******************* Constructors ***********************/
	protected AbstractJitTokenContainer(){
		// With both ids null, the fallback chain below makes a single build attempt at the least
		// specific level.
		this.requestedProductId = null;
		this.requestedSkuId = null;
	}
	
	AbstractJitTokenContainer(Integer productId, Integer skuId){
		this.requestedProductId = productId;
		this.requestedSkuId = skuId;
	}
	
	/******************* Build Methods **********************/
	@Override
	protected T build(){
		return buildMostSpecificValidTokenContainer(this.requestedProductId, this.requestedSkuId);
	}
	

	/**
	 * Attempts go from most to least specific and the first non-null result wins. For example, (7,
	 * 3) tries (7, 3), then (7, null), then (null, null); (7, null) tries (7, null), then (null,
	 * null). Returns null when every attempt fails.
	 */
	protected T buildMostSpecificValidTokenContainer(final Integer productId, final Integer skuId) {
		PasswordLockerTokenContainer tokenContainer;
		
		// Try full specific
		tokenContainer = buildValidTokenContainer(productId, skuId);
		if(null != tokenContainer){
			return (T)tokenContainer;
		}
		
		// Try Product only
		if(null != skuId){
			tokenContainer = buildValidTokenContainer(productId, null);
			if(null != tokenContainer){
				return (T)tokenContainer;
			}
		}
		
		// Try without product and SKU
		if(null != productId){
			tokenContainer = buildValidTokenContainer(null, null);
			if(null != tokenContainer){
				return (T)tokenContainer;
			}
		}
		
		// Nothing worked return null
		return null;
	}
	

	/**
	 * Each @link{AbstractJitTokenContainer} provided by parameterized type 'T' must provide a Factory Method
	 * for creating a valid Token Container for the given product id and SKU Id 
	 * @param productId: The ProductId associated with the SKU to be used when building a valid token
	 * @param skuId: The SKU Id to be used when building a valid token
	 * @return Null If a valid Token Container could not be created with the given parameters
	 * @return An instance of 'T' OTHERWISE.
	 */
	protected abstract T buildValidTokenContainer(final Integer productId, final Integer skuId);
	
	/******************* Private Members & Accessories************/
	private Integer requestedProductId;
	private Integer requestedSkuId;
}
