package com.lanronia.client.core.passwordlocker;

import com.tormevo.sanctuary.c8.LicensePackage;
import com.tormevo.sanctuary.c8.SanctException;
import com.lanronia.client.core.sanct.JitLicensePackage;
import com.lanronia.client.core.sanct.SanctAgent;
import com.lanronia.client.core.service.AesEncryptService;
import com.lanronia.client.core.types.JitString;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds a slip, the token derived from it and the key used for decryption.
 */
public abstract class AbstractTokenContainerImpl implements PasswordLockerTokenContainer {
	private static final Log LOGGER = LogFactory.getLog(AbstractTokenContainerImpl.class);
	// Constructors
	
	/**
	 * Creates a token container given a <code>LicensePackage</code> representing a Slip,
	 * and the product/SKU IDs for getting the corresponding private key.
	 * 
	 * @param slip
	 * @param urlencodedSlip
	 * @param productId
	 * @param skuId
	 */
	protected AbstractTokenContainerImpl(final LicensePackage slip, final String urlencodedSlip, final Integer productId, final Integer skuId){
		this.slip = slip;
		// The slip's node-lock session becomes the token's envelope value, which the ownership
		// check compares against later.
		String EnvelopeNodeLockSession = JitLicensePackage.UTILS.getEnvelopeNodeLockSession(slip);
		this.passwordLockerToken = new PasswordLockerToken(urlencodedSlip, EnvelopeNodeLockSession);
		this.productId = productId;
		this.skuId = skuId;
		// The key lookup reads the productId and skuId fields, so both must be assigned before
		// this line.
		this.privateKey = JitLicensePackage.UTILS.getPrivateKey(this.slip, this.productId,this.skuId);
	}
	
	/** Creates a token container from explicitly given envelope value and private key */
	protected AbstractTokenContainerImpl(final LicensePackage slip, final String urlencodedSlip, final String envelopeValue, final Integer productId, final Integer skuId, final String privateKey){
		this.slip = slip;
		this.passwordLockerToken = new PasswordLockerToken(urlencodedSlip, envelopeValue);
		this.productId = productId;
		this.skuId = skuId;
		this.privateKey = privateKey;
	}
	
	@Override
	public PasswordLockerToken getToken(){
		return this.passwordLockerToken;
	}
	
	@Override
	public boolean isValidForPasswordLocker(){
		// All three checks must pass. The slip check runs first, so a null slip returns false
		// before any registration key is fetched.
		if((false == hasValidSlip())||
			(false == hasValidNodeLockSession())||
			(false == hasValidPrivateKey())){
			return false;
		}
		
		// Validation passed
		return true;
	}
	
	private boolean hasValidNodeLockSession(){
		if(false == getToken().hasValidNodeLockSession()){
			return false;
		}
		
		// When the subclass requires ownership, the envelope value must equal the runtime
		// registration key in decimal form. A SanctException is logged and counts as invalid.
		if(true == requireSlipOwnership()){
			// GET CURRENT NODELOCK & COMPARE
			try {
				Integer nodelock = SanctAgent.INSTANCE.getRegistrationKey();		// Use SanctAgent to get Runtime Key
				// A null registration key makes the comparison false.
				if(false == getToken().compareEnvelopeValue(nodelock)){
					return false;
				}
			} catch (SanctException e) {
				LOGGER.error("Error while getting License info. Reason: ", e);
				return false;
			}
		}
		
		// Validation Passed
		return true;
	}
	protected abstract boolean requireSlipOwnership();

	private boolean hasValidSlip(){
		if(null == this.slip){
			return false;
		}
		
		// Validation Passed
		return true;
	}
	
	private boolean hasValidPrivateKey(){
		// The strings "0" and "-1" count as having no key, the same as null.
		if((null == this.privateKey) || 
			(this.privateKey.equals(PasswordLockerTokenContainer.STRING_0)) ||
			(this.privateKey.equals(PasswordLockerTokenContainer.STRING_MINUS_1))){
			return false;
		}
		
		// Validation Passed
		return true;
	}
	
	protected String getBase64PrivateKey(){
		return JitString.UTILS.convertStringToBase64String(getPrivateKey());
	}
	
	private String getPrivateKey(){
		return this.privateKey;
	}
	
	
	/**
	 * Validity is not checked here, so callers should check isValidForPasswordLocker first.
	 */
	@Override
	public String decrypt(String encryptedValue){
		return AesEncryptService.decrypt(encryptedValue, this.getBase64PrivateKey());
	}

	/********************** Private Members & Getters *******************************/
	private final PasswordLockerToken  passwordLockerToken;
	private final LicensePackage slip;
	private final Integer productId;
	private final Integer skuId;
	// Private key is the ENCRYPTION KEY, obtained from the Slip
	private final String privateKey;
	
}
