/*
 * Turns JSON objects into ContactsModels values with static methods and no shared state.
 * parseContact reads the top-level fields and hands each array to parseList, which uses
 * parsePhone, parseEmail or parseAddress to convert each item. Every string goes through
 * getNonEmptyString, so a missing key, a JSON null and an empty string all come out as null. Phone
 * and email items that lack their main value are dropped, and a missing type becomes "other".
 */
package tech.ralrirel.android.contacts.internal;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.ralrirel.android.contacts.ContactsModels;

/**
 * Parses [Contact] and its nested items from JSON.
 */
public abstract class ContactJsonParser {
  /**
   * Returns null when "number" is missing or empty, and parseList takes that as a rejection and
   * leaves the item out. normalizedNumber and customLabel may stay null.
   */
  public static final ContactsModels.ContactPhone parsePhone(JSONObject jsonObject) {
    String number = getNonEmptyString(jsonObject, "number");
    if (number == null) {
      return null;
    }
    String normalizedNumber = getNonEmptyString(jsonObject, "normalizedNumber");
    String type = getNonEmptyString(jsonObject, "type");
    // A missing type becomes "other", which ContactTypeMapper maps to TYPE_OTHER rather than
    // TYPE_CUSTOM.
    if (type == null) {
      type = "other";
    }
    return new ContactsModels.ContactPhone(
        number, normalizedNumber, type, getNonEmptyString(jsonObject, "customLabel"));
  }

  public static final ContactsModels.ContactEmail parseEmail(JSONObject jsonObject) {
    String address = getNonEmptyString(jsonObject, "address");
    if (address == null) {
      return null;
    }
    String type = getNonEmptyString(jsonObject, "type");
    if (type == null) {
      type = "other";
    }
    return new ContactsModels.ContactEmail(
        address, type, getNonEmptyString(jsonObject, "customLabel"));
  }

  /**
   * Never returns null, so an item such as {} still produces an address whose fields are all null
   * and whose type is "other", and parseList keeps it.
   */
  public static final ContactsModels.ContactAddress parseAddress(JSONObject jsonObject) {
    String formatted = getNonEmptyString(jsonObject, "formatted");
    String street = getNonEmptyString(jsonObject, "street");
    String poBox = getNonEmptyString(jsonObject, "poBox");
    String neighborhood = getNonEmptyString(jsonObject, "neighborhood");
    String city = getNonEmptyString(jsonObject, "city");
    String region = getNonEmptyString(jsonObject, "region");
    String postcode = getNonEmptyString(jsonObject, "postcode");
    String country = getNonEmptyString(jsonObject, "country");
    String type = getNonEmptyString(jsonObject, "type");
    if (type == null) {
      type = "other";
    }
    return new ContactsModels.ContactAddress(
        formatted, street, poBox, neighborhood, city, region, postcode, country, type,
        getNonEmptyString(jsonObject, "customLabel"));
  }

  /**
   * The display name falls back to "" rather than null. structuredName and organization are built
   * whenever their JSON objects exist, even if every field inside them then comes out null.
   */
  public static ContactsModels.Contact parseContact(JSONObject jsonObject) {
    String displayName = getNonEmptyString(jsonObject, "displayName");
    if (displayName == null) {
      displayName = "";
    }
    JSONObject nameJson = jsonObject.optJSONObject("structuredName");
    ContactsModels.ContactStructuredName structuredName;
    if (nameJson != null) {
      structuredName = new ContactsModels.ContactStructuredName(
          getNonEmptyString(nameJson, "prefix"),
          getNonEmptyString(nameJson, "givenName"),
          getNonEmptyString(nameJson, "middleName"),
          getNonEmptyString(nameJson, "familyName"),
          getNonEmptyString(nameJson, "suffix"),
          getNonEmptyString(nameJson, "phoneticGiven"),
          getNonEmptyString(nameJson, "phoneticMiddle"),
          getNonEmptyString(nameJson, "phoneticFamily"));
    } else {
      structuredName = null;
    }
    List<ContactsModels.ContactPhone> phones =
        parseList(jsonObject.optJSONArray("phones"), item -> parsePhone(item));
    List<ContactsModels.ContactEmail> emails =
        parseList(jsonObject.optJSONArray("emails"), item -> parseEmail(item));
    List<ContactsModels.ContactAddress> addresses =
        parseList(jsonObject.optJSONArray("addresses"), item -> parseAddress(item));
    JSONObject orgJson = jsonObject.optJSONObject("organization");
    ContactsModels.ContactOrganization organization;
    if (orgJson != null) {
      organization = new ContactsModels.ContactOrganization(
          getNonEmptyString(orgJson, "company"),
          getNonEmptyString(orgJson, "title"),
          getNonEmptyString(orgJson, "department"));
    } else {
      organization = null;
    }
    return new ContactsModels.Contact(
        "", displayName, structuredName, phones, emails, addresses, organization);
  }

  // Skips items that are not JSON objects or that the transform rejects with null.
  public static <T> List<T> parseList(JSONArray jsonArray, Function1<JSONObject, T> transform) {
    // When optJSONArray finds no array it yields null, and this returns an empty list instead, so
    // a Contact never holds a null list. For example, phones [{"number":"1"},"x",{}] gives one
    // phone: "x" is skipped because it is not an object, and {} is rejected by parsePhone.
    if (jsonArray == null) {
      return CollectionsKt.emptyList();
    }
    ArrayList<T> values = new ArrayList<>();
    int length = jsonArray.length();
    for (int index = 0; index < length; index++) {
      JSONObject itemJson = jsonArray.optJSONObject(index);
      if (itemJson == null) {
        continue;
      }
      T value = transform.invoke(itemJson);
      if (value != null) {
        values.add(value);
      }
    }
    return values;
  }

  // Returns the value only when it is present, non-null and non-empty; otherwise null.
  public static String getNonEmptyString(JSONObject jsonObject, String key) {
    // An explicit JSON null is rejected here, before optString runs, so it is treated the same as
    // an absent key.
    if (!jsonObject.has(key) || jsonObject.isNull(key)) {
      return null;
    }
    // optString turns non-string values into text, so {"number": 123} yields "123".
    String value = jsonObject.optString(key);
    return value.length() > 0 ? value : null;
  }
}
