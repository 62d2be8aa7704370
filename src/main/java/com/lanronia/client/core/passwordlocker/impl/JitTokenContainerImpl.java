/*
 * Chooses the password-locker token container by trying three sources in a fixed order (slip, then
 * stock, then inner) and keeping the first one that reports valid. The parent class may call
 * buildValidTokenContainer up to three times with narrower product and SKU arguments. This
 * implementation does not use either argument, so every call repeats the same attempts. Each
 * outcome is logged and also printed to standard output.
 */
package com.lanronia.client.core.passwordlocker.impl;

import com.lanronia.client.core.passwordlocker.AbstractJitTokenContainer;
import com.lanronia.client.core.passwordlocker.PasswordLockerTokenContainer;
import com.lanronia.client.core.passwordlocker.inner.JitInnerTokenContainerImpl;
import com.lanronia.client.core.passwordlocker.slip.JitSlipTokenContainerImpl;
import com.lanronia.client.core.passwordlocker.stock.JitStockTokenContainerImpl;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JitTokenContainerImpl extends AbstractJitTokenContainer<PasswordLockerTokenContainer> {
	/******************* Defines ******************************************/
	private final static String ASTERISK = "*";
	/**
	 * The asterisk prefix marks a slip-mode result, while this bang marks the fail-safe modes and
	 * the failure message.
	 */
	private final static String BANG = "!";
	private final static String PASSWORD_LOCKER = "PasswordLocker";
	private final static String SLIP_MODE = "Slip Mode";
	private final static String STOCK_MODE = "Stock Mode";
	private final static String INNER_MODE = "Inner Mode";
	// Init Logger
	protected static final Logger LOGGER = Logger.getLogger(JitTokenContainerImpl.class.getName());
	/*********************** MODE SWITCHES *********************/
	private static final boolean ALLOW_USE_SLIP_TOKEN = true;
	/**
	 * The switches are compile-time constants, all true, so each mode runs whenever no earlier
	 * mode produced a container. Setting one to false skips that mode and drops its name from the
	 * failure message.
	 */
	private static final boolean ALLOW_USE_STOCK_TOKEN = true;
	private static final boolean ALLOW_USE_DUMMY_TOKEN = true;

	@Override
	protected PasswordLockerTokenContainer buildValidTokenContainer(final Integer requestedProductId, final Integer requestedSkuId) {
		PasswordLockerTokenContainer tokenContainer = null;
		String message = null;
		
		/******************** Attempt SLIP MODE *********************/
		if(JitTokenContainerImpl.ALLOW_USE_SLIP_TOKEN){
			if(tokenContainer == null){
				// Create token container for slip usage
				JitSlipTokenContainerImpl jitTokenContainer = new JitSlipTokenContainerImpl();
				// Only a candidate that reports valid has its built value taken. The message then
				// records which mode supplied the container.
				if(jitTokenContainer.isValid()){
					tokenContainer = jitTokenContainer.get();
					message = MessageFormat.format("{0} {1}: {2}", JitTokenContainerImpl.ASTERISK, JitTokenContainerImpl.PASSWORD_LOCKER, JitTokenContainerImpl.SLIP_MODE);
				}
			}
		}
		/******************** Attempt STOCK MODE (FAIL-SAFE) ********/
		if(JitTokenContainerImpl.ALLOW_USE_STOCK_TOKEN){
			if(tokenContainer == null){
				// Create token container for stock sibling usage
				JitStockTokenContainerImpl jitTokenContainer = new JitStockTokenContainerImpl();
				// Reached only when slip mode gave nothing, so stock mode acts as the first
				// fallback.
				if(jitTokenContainer.isValid()){
					tokenContainer = jitTokenContainer.get();
					message = MessageFormat.format("{0} {1}: {2}", JitTokenContainerImpl.BANG, JitTokenContainerImpl.PASSWORD_LOCKER, JitTokenContainerImpl.STOCK_MODE);
				}
			}
		}
		/******************** Attempt INNER MODE (FAIL-SAFE) ********/
		if(JitTokenContainerImpl.ALLOW_USE_DUMMY_TOKEN){
			if(tokenContainer == null){
				// Create token container for inner usage
				JitInnerTokenContainerImpl jitTokenContainer = new JitInnerTokenContainerImpl();
				// Inner mode is the last attempt. If it also fails, tokenContainer stays null and
				// the failure branch below runs.
				if(jitTokenContainer.isValid()){
					tokenContainer = jitTokenContainer.get();
					message = MessageFormat.format("{0} {1}: {2}", JitTokenContainerImpl.BANG, JitTokenContainerImpl.PASSWORD_LOCKER, JitTokenContainerImpl.INNER_MODE);
				}
			}
		}
		/******************** If Token Container is STILL NULL **********
		 * Password locker is not able to use any of the modes
		 * **************************************************************
		 */
		if(tokenContainer == null){
			// Unable to build any token, log it
			message = MessageFormat.format("! {0}: NO Token Container could be built ( Attempts were made with {1}{2}{3})", JitTokenContainerImpl.PASSWORD_LOCKER,
						(JitTokenContainerImpl.ALLOW_USE_SLIP_TOKEN)?(JitTokenContainerImpl.SLIP_MODE + " "):"",
						(JitTokenContainerImpl.ALLOW_USE_STOCK_TOKEN)?(JitTokenContainerImpl.STOCK_MODE + " "):"",
						(JitTokenContainerImpl.ALLOW_USE_DUMMY_TOKEN)?(JitTokenContainerImpl.INNER_MODE + " "):"");
			// With all switches on, the failure text reads "! PasswordLocker: NO Token Container
			// could be built ( Attempts were made with Slip Mode Stock Mode Inner Mode )", because
			// each mode name carries a trailing space.
			LOGGER.log(Level.SEVERE, message);
		}else{
			// Success is logged only at FINE, so it is not shown under the default
			// java.util.logging console level of INFO.
			LOGGER.log(Level.FINE, message);
		}
		// The chosen message reaches standard output whatever the logger configuration is, whether
		// the build succeeded or failed.
		System.out.println(message);
		
		// Returns the best effort valid token container
		return tokenContainer;
	}

}
