package com.lanronia.client.core.passwordlocker;

import com.lanronia.client.core.ConverterRegistry;
import com.lanronia.client.core.json.MissingConverterException;
import com.lanronia.client.core.json.field.EnumPasswordLockerServiceField;
import com.lanronia.client.core.json.impl.HttpContentHandlerImpl;
import com.lanronia.client.core.passwordlocker.impl.JitTokenContainerImpl;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decrypts PasswordLocker content in JSON using the container that jitTokenContainerImpl builds on
 * first use. UTILS is the shared instance.
 */
public class PasswordLockerService {
	// Init Logger
	protected static final Logger LOGGER = Logger.getLogger(PasswordLockerService.class.getName());
	// Token Converter
	protected static PasswordLockerTokenJSONConverter tokenConverter;
	
	// JIT Token Container
	protected JitTokenContainerImpl jitTokenContainerImpl;
	
	public static final PasswordLockerService UTILS = new PasswordLockerService();
	
	protected PasswordLockerService(){
		this.jitTokenContainerImpl = new JitTokenContainerImpl();
		
		// tokenConverter is static, so every construction overwrites it. If the lookup fails, the
		// error is only logged and the field keeps its previous value.
		try {
			// Register the converter for class 'PasswordLockerToken'
			ConverterRegistry.registerConverter(PasswordLockerToken.class, new PasswordLockerTokenJSONConverter());
			// Get Registered converter
			PasswordLockerService.tokenConverter = (PasswordLockerTokenJSONConverter) ConverterRegistry.getConverter(PasswordLockerToken.class);
		} catch (MissingConverterException e) {
			PasswordLockerService.LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
    }
	
	/*********************** Decryption Section *********************/
	protected String decrypt(String encryptedValue){
		PasswordLockerTokenContainer tokenContainer = null;
		String decryptedValue = null;
		
		// When no mode produced a container, this returns null without decrypting.
		tokenContainer = this.jitTokenContainerImpl.get();
		if(null != tokenContainer)
		{
			decryptedValue = tokenContainer.decrypt(encryptedValue);
		}
		return decryptedValue;
	}
	
	/**
	 * Returns null for null input, non-text content, empty text, a failed decryption, empty output
	 * or output that cannot be parsed.
	 */
	public JsonNode decrypt(JsonNode jsonContent) throws JsonProcessingException, IOException {
		// reset return object
		/* Check if node content has a 'PasswordLocker' field.
		 * Otherwise, treat the node root as the node to be decrypted
		 */
		JsonNode decryptJsonNode = null;
		if(null != jsonContent){
			// When the PasswordLocker field is missing, the whole node is treated as the encrypted
			// text, so a bare JSON string is also accepted.
			JsonNode encryptedNode = jsonContent.get(EnumPasswordLockerServiceField.PASSWORDLOCKER.getField());
			if (null == encryptedNode){
				encryptedNode = jsonContent;
			}
			// READ PLAIN STRING FROM JSON
			if(encryptedNode.isTextual()){
				String encryptedValue = encryptedNode.asText();
				// DECRYPT IT
				if((null != encryptedValue)&&(!encryptedValue.isEmpty())){
					String decryptedValue = null;
					// Any exception from decryption or parsing is logged as a warning and the
					// method returns null instead of throwing.
					try{
						decryptedValue = this.decrypt(encryptedValue);
						// PARSE IT BACK TO JSON
						if((null != decryptedValue)&&(!decryptedValue.isEmpty())){
							decryptJsonNode = HttpContentHandlerImpl.UTILS.read(decryptedValue);
						}
					} catch (Exception e) {
						LOGGER.warning("Password Locker Decryption Error. Reason: "+e);
					} 
				}
			}
		}
		
		return decryptJsonNode;		
	}
	
	/**
	 * Read an instance of @Link{JsonNode} from an @Link{InputStream}. Then return the decrypted json node
	 * @param serviceResponseStream
	 * @return The decrypted node
	 * @throws JsonProcessingException
	 * @throws IOException
	 */
	@Deprecated
	public JsonNode decrypt(InputStream serviceResponseStream)  throws JsonProcessingException, IOException {
		JsonNode node = HttpContentHandlerImpl.UTILS.read(serviceResponseStream);
		return decrypt(node);
	}
	
	
	/******************* JSON Conversion Section ************************/
	public JsonNode getPasswordLockerJsonToken(){
		// Returns null when no container could be built, otherwise the token's JSON form.
		PasswordLockerTokenContainer passwordLockerTokenContainer = null;
		JsonNode jsonNode = null;
	
		passwordLockerTokenContainer = this.jitTokenContainerImpl.get();
		if(null != passwordLockerTokenContainer){
			jsonNode = PasswordLockerService.tokenConverter.convert(passwordLockerTokenContainer);
		}
		return jsonNode;
	}
}
