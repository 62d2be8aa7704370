package com.lanronia.client.core;

/**
 * Interface used for accessing Connect Metadata
 * 
 */
public interface ConnectMetadata {

   /**
    * Get total count
    * @return the total count for the items of the returned resource
    */
   int getTotalCount();

   /**
    * Get limit
    * @return the limit for the items of the returned resource
    */
   int getLimit();

   /**
    * Get offset
    * @return the offset for the items of the returned resource
    */
   int getOffset();
}
