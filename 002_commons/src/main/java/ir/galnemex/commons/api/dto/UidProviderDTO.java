/*
 * Exposes a DTO's uid; PlainCollectionDTO matches it against entity extuids and treats a blank one
 * as new.
 */
package ir.galnemex.commons.api.dto;

public interface UidProviderDTO {

	String getUid();

}//I
