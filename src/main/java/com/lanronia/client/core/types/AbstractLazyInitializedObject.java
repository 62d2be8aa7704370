/*
 * Builds a value once through the subclass's build() on first get(), guarded by double-checked
 * locking on a volatile field; validity just means non-null, and null results are rebuilt on later
 * calls.
 */
package com.lanronia.client.core.types;

public abstract class AbstractLazyInitializedObject<T> implements LazyInitializedObject<T> {
	private volatile T object;
	
	@Override
	public T get() {
		if (null == object) {
			synchronized(this) {
				if (null == object) {
					object = build();
				}
			}
		}
		return object;
	}

	@Override
	public boolean isValid() {
		return isValid(get());
	}
	
	@Override
	public final boolean isNotValid() {
		return !isValid();
	}

	protected abstract T build();

	public boolean isValid(Object object) {
		boolean result = true;
		if (null == object) {
			result = false;
		}
		return result;
	}

}
