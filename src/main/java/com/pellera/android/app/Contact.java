/*
 * Holds one contact as mutable fields: name parts, work details, birthday, photo, note, arrays of
 * phones, emails, addresses and URLs, a string-to-string metadata map, version, photo checksum,
 * hash and account. Companion nests the item types for the arrays, and all of them extend
 * ContactItem, which adds a preferred flag and an untyped type value. Each class has a no-argument
 * constructor, a full constructor that stores its arguments as given, and a mask constructor that
 * nulls chosen arguments and then calls the full one. No constructor or setter checks for null, so
 * any field, array or map here may be null.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Date;
import java.util.Map;

public final class Contact {
    /**
     * Companion has no fields or methods of its own and only groups the item types; this single
     * instance is built through the constructor that takes the unused marker.
     */
    public static final Companion Companion = new Companion(null);
    private String firstName;
    private String lastName;
    private String namePrefix;
    private String nameSuffix;
    private String otherName;
    private String nickName;
    private String title;
    private String department;
    private String organization;
    private Date birthday;
    private String photo;
    private String note;
    /**
     * The four item arrays start as null from the no-argument constructor, so a reader must treat
     * null as "no entries" unless a setter has stored an array.
     */
    private Companion.Phone[] phones;
    private Companion.Email[] emails;
    private Companion.Address[] addresses;
    private Companion.Url[] urls;
    private Map<String, String> metadata;
    private String version;
    private String photoChecksum;
    private String hash;
    /**
     * Kept as AccountInfoWithMeta here but handed to ContactModificationResult, which types its
     * field as AccountInfo.
     */
    private AccountInfoWithMeta account;

    public final AccountInfoWithMeta getAccount() {
        return this.account;
    }

    public final Companion.Address[] getAddresses() {
        return this.addresses;
    }

    public final Date getBirthday() {
        return this.birthday;
    }

    public final String getDepartment() {
        return this.department;
    }

    public final Companion.Email[] getEmails() {
        return this.emails;
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getHash() {
        return this.hash;
    }

    public final String getLastName() {
        return this.lastName;
    }

    public final Map<String, String> getMetadata() {
        return this.metadata;
    }

    public final String getNamePrefix() {
        return this.namePrefix;
    }

    public final String getNameSuffix() {
        return this.nameSuffix;
    }

    public final String getNickName() {
        return this.nickName;
    }

    public final String getNote() {
        return this.note;
    }

    public final String getOrganization() {
        return this.organization;
    }

    public final String getOtherName() {
        return this.otherName;
    }

    /**
     * Getters return the stored array or map itself, not a copy, so changing an element through
     * the returned reference changes this contact too.
     */
    public final Companion.Phone[] getPhones() {
        return this.phones;
    }

    public final String getPhoto() {
        return this.photo;
    }

    public final String getPhotoChecksum() {
        return this.photoChecksum;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Companion.Url[] getUrls() {
        return this.urls;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setAccount(AccountInfoWithMeta account) {
        this.account = account;
    }

    /**
     * Setters store the reference they are given, null included; the caller keeps sharing that
     * array with the contact.
     */
    public final void setAddresses(Companion.Address[] addresses) {
        this.addresses = addresses;
    }

    public final void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public final void setDepartment(String department) {
        this.department = department;
    }

    public final void setEmails(Companion.Email[] emails) {
        this.emails = emails;
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final void setHash(String hash) {
        this.hash = hash;
    }

    public final void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public final void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public final void setNamePrefix(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    public final void setNameSuffix(String nameSuffix) {
        this.nameSuffix = nameSuffix;
    }

    public final void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public final void setNote(String note) {
        this.note = note;
    }

    public final void setOrganization(String organization) {
        this.organization = organization;
    }

    public final void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public final void setPhones(Companion.Phone[] phones) {
        this.phones = phones;
    }

    public final void setPhoto(String photo) {
        this.photo = photo;
    }

    public final void setPhotoChecksum(String photoChecksum) {
        this.photoChecksum = photoChecksum;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setUrls(Companion.Url[] urls) {
        this.urls = urls;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    public Contact() {
        // 2097151 is 0x1FFFFF, the lowest 21 bits set, one bit for each of the 21 fields, so every
        // argument is replaced by null and the new contact starts fully empty.
        this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, 2097151, null);
    }

    /**
     * Parameter order here sets the mask bit of each field in the constructor below: firstName is
     * bit 0 (0x1), and so on up to account at bit 20 (0x100000).
     */
    public Contact(String firstName, String lastName, String namePrefix, String nameSuffix, String otherName, String nickName, String title, String department, String organization, Date birthday, String photo, String note, Companion.Phone[] phones, Companion.Email[] emails, Companion.Address[] addresses, Companion.Url[] urls, Map<String, String> metadata, String version, String photoChecksum, String hash, AccountInfoWithMeta account) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.namePrefix = namePrefix;
        this.nameSuffix = nameSuffix;
        this.otherName = otherName;
        this.nickName = nickName;
        this.title = title;
        this.department = department;
        this.organization = organization;
        this.birthday = birthday;
        this.photo = photo;
        this.note = note;
        this.phones = phones;
        this.emails = emails;
        this.addresses = addresses;
        this.urls = urls;
        this.metadata = metadata;
        this.version = version;
        this.photoChecksum = photoChecksum;
        this.hash = hash;
        this.account = account;
    }

    // Each set bit in mask replaces the matching argument with its default (null).
    public Contact(String firstName, String lastName, String namePrefix, String nameSuffix, String otherName, String nickName, String title, String department, String organization, Date birthday, String photo, String note, Companion.Phone[] phones, Companion.Email[] emails, Companion.Address[] addresses, Companion.Url[] urls, Map metadata, String version, String photoChecksum, String hash, AccountInfoWithMeta account, int mask, DefaultConstructorMarker marker) {
        // For example, mask 0x201 is 0x1 plus 0x200, so firstName and birthday become null while
        // the other 19 arguments pass through unchanged; the marker argument is never read.
        this((mask & 1) != 0 ? null : firstName, (mask & 2) != 0 ? null : lastName, (mask & 4) != 0 ? null : namePrefix, (mask & 8) != 0 ? null : nameSuffix,
                (mask & 0x10) != 0 ? null : otherName, (mask & 0x20) != 0 ? null : nickName, (mask & 0x40) != 0 ? null : title,
                (mask & 0x80) != 0 ? null : department, (mask & 0x100) != 0 ? null : organization, (mask & 0x200) != 0 ? null : birthday,
                (mask & 0x400) != 0 ? null : photo, (mask & 0x800) != 0 ? null : note, (mask & 0x1000) != 0 ? null : phones,
                (mask & 0x2000) != 0 ? null : emails, (mask & 0x4000) != 0 ? null : addresses, (mask & 0x8000) != 0 ? null : urls,
                (mask & 0x10000) != 0 ? null : metadata, (mask & 0x20000) != 0 ? null : version, (mask & 0x40000) != 0 ? null : photoChecksum,
                (mask & 0x80000) != 0 ? null : hash, (mask & 0x100000) != 0 ? null : account);
    }

    public static final class Companion {
        /**
         * The marker parameter is ignored; this public constructor exists only to reach the
         * private no-argument one.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Base for Email, Phone, Url and Address: each item carries a preferred flag and a type
         * value typed as Object, so any value or null can be stored there.
         */
        public static class ContactItem {
            private boolean preferred;
            private Object type;

            public final boolean getPreferred() {
                return this.preferred;
            }

            public final Object getType() {
                return this.type;
            }

            public final void setPreferred(boolean preferred) {
                this.preferred = preferred;
            }

            public final void setType(Object type) {
                this.type = type;
            }

            public ContactItem() {
                // Mask 3 sets bits 0 and 1, so preferred becomes false and type becomes null.
                this(false, null, 3, null);
            }

            public ContactItem(boolean preferred, Object type) {
                this.preferred = preferred;
                this.type = type;
            }

            // Each set bit in mask replaces the matching argument with its default.
            public ContactItem(boolean preferred, Object type, int mask, DefaultConstructorMarker marker) {
                // With mask 2 and preferred true, bit 0 is clear so true is kept, while bit 1
                // forces type to null.
                this((mask & 1) != 0 ? false : preferred, (mask & 2) != 0 ? null : type);
            }
        }

        /**
         * One email entry of a contact, holding its address string next to the inherited preferred
         * flag and type.
         */
        public static final class Email extends ContactItem {
            private String address;

            public final String getAddress() {
                return this.address;
            }

            public final void setAddress(String address) {
                this.address = address;
            }

            public Email() {
                // Mask 1 sets bit 0, so address starts as null.
                this(null, 1, null);
            }

            public Email(String address) {
                // Calls the base mask constructor with 3, so preferred is false and type is null
                // on every new Email; setters must be used afterwards to change them.
                super(false, null, 3, null);
                this.address = address;
            }

            public Email(String address, int mask, DefaultConstructorMarker marker) {
                // Only bit 0 is read; any higher bits in mask have no effect.
                this((mask & 1) != 0 ? null : address);
            }
        }

        /**
         * One phone entry of a contact; number is kept as a plain string with no formatting or
         * checks.
         */
        public static final class Phone extends ContactItem {
            private String number;

            public final String getNumber() {
                return this.number;
            }

            public final void setNumber(String number) {
                this.number = number;
            }

            public Phone() {
                // Mask 1 makes number null.
                this(null, 1, null);
            }

            public Phone(String number) {
                // As with Email, preferred starts false and type null because mask 3 is passed to
                // the base constructor.
                super(false, null, 3, null);
                this.number = number;
            }

            public Phone(String number, int mask, DefaultConstructorMarker marker) {
                this((mask & 1) != 0 ? null : number);
            }
        }

        /**
         * One web address entry of a contact, stored as a plain uri string.
         */
        public static final class Url extends ContactItem {
            private String uri;

            public final String getUri() {
                return this.uri;
            }

            public final void setUri(String uri) {
                this.uri = uri;
            }

            public Url() {
                // Mask 1 makes uri null.
                this(null, 1, null);
            }

            public Url(String uri) {
                super(false, null, 3, null);
                this.uri = uri;
            }

            public Url(String uri, int mask, DefaultConstructorMarker marker) {
                this((mask & 1) != 0 ? null : uri);
            }
        }

        /**
         * One postal address of a contact, split into seven optional string parts with no check on
         * any of them.
         */
        public static final class Address extends ContactItem {
            private String pobox;
            private String city;
            private String region;
            private String street;
            private String country;
            private String code;
            private String extended;

            public final String getCity() {
                return this.city;
            }

            public final String getCode() {
                return this.code;
            }

            public final String getCountry() {
                return this.country;
            }

            public final String getExtended() {
                return this.extended;
            }

            public final String getPobox() {
                return this.pobox;
            }

            public final String getRegion() {
                return this.region;
            }

            public final String getStreet() {
                return this.street;
            }

            public final void setCity(String city) {
                this.city = city;
            }

            public final void setCode(String code) {
                this.code = code;
            }

            public final void setCountry(String country) {
                this.country = country;
            }

            public final void setExtended(String extended) {
                this.extended = extended;
            }

            public final void setPobox(String pobox) {
                this.pobox = pobox;
            }

            public final void setRegion(String region) {
                this.region = region;
            }

            public final void setStreet(String street) {
                this.street = street;
            }

            public Address() {
                // 127 is 0x7F, seven bits set, one per address part, so all seven parts start as
                // null.
                this(null, null, null, null, null, null, null, 127, null);
            }

            /**
             * Parameter order pobox, city, region, street, country, code, extended matches mask
             * bits 1, 2, 4, 8, 16, 32 and 64 below; preferred and type again start false and null.
             */
            public Address(String pobox, String city, String region, String street, String country, String code, String extended) {
                super(false, null, 3, null);
                this.pobox = pobox;
                this.city = city;
                this.region = region;
                this.street = street;
                this.country = country;
                this.code = code;
                this.extended = extended;
            }

            public Address(String pobox, String city, String region, String street, String country, String code, String extended, int mask, DefaultConstructorMarker marker) {
                // For example, mask 36 is 4 plus 32, so region and code become null and the other
                // five parts are kept.
                this((mask & 1) != 0 ? null : pobox, (mask & 2) != 0 ? null : city, (mask & 4) != 0 ? null : region, (mask & 8) != 0 ? null : street, (mask & 16) != 0 ? null : country, (mask & 32) != 0 ? null : code, (mask & 64) != 0 ? null : extended);
            }
        }
    }
}
