/*
 * Three independent lookups, one each for phones, emails and postal addresses. Each lowercases its
 * input with Locale.ROOT before matching, so "Mobile", "MOBILE" and "mobile" all hit the same
 * case. The methods share no state and can be called in any order. ContactJsonParser always fills
 * in a type of at least "other", so its items reach these methods with a non-null string.
 */
package tech.ralrirel.android.contacts.internal;

import java.util.Locale;

// Maps normalized type strings to ContactsContract numeric type values; unknown strings map to
// TYPE_CUSTOM.
public abstract class ContactTypeMapper {
  /**
   * A null type throws NullPointerException at toLowerCase, because there is no null check before
   * the switch.
   */
  public static int phoneTypeToInt(String type) {
    // Locale.ROOT keeps the lowercasing the same whatever the device language is. Under a Turkish
    // locale, "MAIN" would lowercase to a dotless-i form and miss the "main" case.
    switch (type.toLowerCase(Locale.ROOT)) {
      case "other_fax":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX;
      case "mobile":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
      case "tty_tdd":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD;
      case "work_pager":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER;
      case "work_mobile":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE;
      case "callback":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK;
      case "car":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CAR;
      case "mms":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MMS;
      case "home":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
      case "isdn":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_ISDN;
      case "main":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MAIN;
      case "work":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
      case "other":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
      case "pager":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_PAGER;
      case "radio":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_RADIO;
      case "telex":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_TELEX;
      case "fax_home":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME;
      case "fax_work":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
      case "assistant":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT;
      case "company_main":
        return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN;
      // Spellings that are not in the list, such as "home_fax" instead of "fax_home", fall through
      // to TYPE_CUSTOM.
      default:
        break;
    }
    return android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
  }

  /**
   * Only four email types are recognised, so phone-only names such as "pager" or "fax_work" map to
   * TYPE_CUSTOM here.
   */
  public static int emailTypeToInt(String type) {
    switch (type.toLowerCase(Locale.ROOT)) {
      case "mobile":
        return android.provider.ContactsContract.CommonDataKinds.Email.TYPE_MOBILE;
      case "home":
        return android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME;
      case "work":
        return android.provider.ContactsContract.CommonDataKinds.Email.TYPE_WORK;
      case "other":
        return android.provider.ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
      default:
        break;
    }
    return android.provider.ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM;
  }

  /**
   * Addresses accept only home, work and other, so "mobile", which is valid for phones and emails,
   * becomes TYPE_CUSTOM.
   */
  public static int addressTypeToInt(String type) {
    switch (type.toLowerCase(Locale.ROOT)) {
      case "home":
        return android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME;
      case "work":
        return android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK;
      case "other":
        return android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER;
      default:
        break;
    }
    return android.provider.ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM;
  }
}
