/*
 * Holds the URL-encoded slip and an envelope value that stands for the node-lock session. The
 * envelope can be compared with a node-lock value, and a missing, "0" or "-1" envelope is
 * rejected. The JSON converter in this package reads both fields through the protected getters.
 */
package com.lanronia.client.core.passwordlocker;

import com.lanronia.client.core.types.JitString;

public class PasswordLockerToken {
	
	// Getters
	public String getUrlencodedSlip(){
		return this.urlencodedSlip;
	}
	protected String getEnvelopeValue(){
		return this.envelopeValue;
	}
	
	public Boolean compareEnvelopeValue(String nodeLock){
		if((null == this.envelopeValue)||(false == this.envelopeValue.equals(nodeLock))){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * An Integer is compared through its decimal text, so 42 matches only the envelope "42". A
	 * null Integer never matches, and neither does a null envelope.
	 */
	public Boolean compareEnvelopeValue(Integer intValue){
		if(null == intValue){
			return false;
		}else{
			return compareEnvelopeValue(intValue.toString());
		}
	}
	
	
	// Constructors
	public PasswordLockerToken(String urlencodedSlip, String envelopeValue){
		this.urlencodedSlip = urlencodedSlip;
		this.envelopeValue = envelopeValue;
	}
	
	// Validation Capabilities
	public boolean hasValidNodeLockSession(){
		// Uses the shared sentinel strings from PasswordLockerTokenContainer, so an envelope of
		// "0" or "-1" counts as no session, the same as null.
		if((null == this.envelopeValue)||
			(this.envelopeValue.equals(PasswordLockerTokenContainer.STRING_0)) ||
			(this.envelopeValue.equals(PasswordLockerTokenContainer.STRING_MINUS_1))){
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Base64-encodes the URL-encoded slip, which is the form the JSON converter writes out.
	 */
	protected String getBase64UrlencodedSlip(){
		return JitString.UTILS.convertStringToBase64String(getUrlencodedSlip());
	}

	// Urlencoded Slip
	private final String urlencodedSlip;
	// Acts as Hint for the Password Locker Key
	private final String envelopeValue;
}
