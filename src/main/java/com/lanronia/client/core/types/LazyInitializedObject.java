/*
 * Contract for lazily built values: fetch the value and test its validity.
 */
package com.lanronia.client.core.types;

interface LazyInitializedObject<T> {

	public T get();

	public boolean isValid();
	
	public boolean isNotValid();
}
