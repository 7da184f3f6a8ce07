/*
 * Defines the protocol-buffer messages for a contact backup. A ContactBackup holds an optional
 * version number, an optional platform name and platform version, and a repeated list of Contact
 * entries. Each Contact has identity and name strings, four flags, a verification status and
 * signing-key bytes. Data enters either through a Builder, whose buildPartial copies fields into
 * an immutable message, or through a PARSER that runs the private parsing constructors over tagged
 * wire fields; it leaves through writeTo, with getSerializedSize giving the matching length. Every
 * message and builder records field presence in a private bitField0_ int, and each string field
 * stores either a String or its UTF-8 ByteString, converted and cached on demand. The static
 * initializer at the end fills the descriptor and accessor-table fields, which the descriptor and
 * reflection methods of both message types read.
 */
package com.selrofen.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Outer holder for the message classes and the shared descriptor state; the static initializer at
 * its end fills the static fields below, and both nested message types read them through
 * getDescriptor and internalGetFieldAccessorTable.
 */
public final class ContactBackupProto
{
    /**
     * Left non-final because it is assigned inside the assigner callback during
     * internalBuildGeneratedFileFrom rather than directly in the static initializer; after class
     * initialization it is not reassigned.
     */
    private static Descriptors.FileDescriptor                                          descriptor;
    /**
     * Descriptor of the top-level message, taken as message type 0 of the file descriptor; the
     * message and builder descriptor methods all return it.
     */
    private static final com.google.protobuf.Descriptors.Descriptor                    internal_static_ContactBackup_descriptor;
    /**
     * Maps the four camel-case field names to accessor methods of ContactBackup and its Builder;
     * reflective calls such as setField go through it.
     */
    private static final GeneratedMessageV3.FieldAccessorTable                         internal_static_ContactBackup_fieldAccessorTable;
    /**
     * Descriptor of the nested Contact type, found as nested type 0 of the ContactBackup
     * descriptor; VerificationStatus takes its enum descriptor from it.
     */
    private static final com.google.protobuf.Descriptors.Descriptor                    internal_static_ContactBackup_Contact_descriptor;
    /**
     * Accessor table for the ten Contact fields, bound to Contact and Contact.Builder on first use
     * by ensureFieldAccessorsInitialized.
     */
    private static final GeneratedMessageV3.FieldAccessorTable                         internal_static_ContactBackup_Contact_fieldAccessorTable;

    /**
     * Private so the class is never instantiated; everything it offers is static.
     */
    private ContactBackupProto()
    {
    }

    /**
     * The cast makes the call resolve to the ExtensionRegistryLite overload; without it overload
     * resolution would pick this same method and recurse until the stack overflows.
     */
    public static void registerAllExtensions( final ExtensionRegistry registry )
    {
        registerAllExtensions( (ExtensionRegistryLite)registry );
    }

    /**
     * Returns the descriptor stored by the assigner callback; the static initializer calls this
     * right after internalBuildGeneratedFileFrom, so the callback must have run before the message
     * descriptors are looked up.
     */
    public static Descriptors.FileDescriptor getDescriptor()
    {
        return descriptor;
    }

    /**
     * Empty body: no extensions are declared for these messages, so the registry is left
     * unchanged.
     */
    public static void registerAllExtensions( @SuppressWarnings( "unused" ) final ExtensionRegistryLite registry )
    {
    }

    /**
     * Read-only view implemented by both ContactBackup and ContactBackup.Builder, so code that
     * only reads fields can take either a built message or a builder still being filled.
     */
    public interface ContactBackupOrBuilder extends
            MessageOrBuilder
    {
        // optional uint64 version = 1;
        boolean hasVersion();

        /**
         * Returns 0 when the field was never set; only hasVersion tells an unset version apart
         * from an explicit 0.
         */
        long getVersion();

        // repeated .ContactBackup.Contact contacts = 2;
        List<ContactBackup.Contact> getContactsList();

        /**
         * Indexes the contact list directly, so an index outside 0 to getContactsCount() minus 1
         * throws from the underlying list.
         */
        ContactBackup.Contact getContacts( int index );

        /**
         * There is no has-method for this repeated field; a count of 0 is how absence shows.
         */
        int getContactsCount();

        /**
         * Returns the contacts typed as ContactOrBuilder; in a builder that has switched to nested
         * builders the entries may be live Contact.Builder objects rather than built messages.
         */
        List<? extends ContactBackup.ContactOrBuilder> getContactsOrBuilderList();

        /**
         * Single-entry form of getContactsOrBuilderList, with the same index range as getContacts.
         */
        ContactBackup.ContactOrBuilder getContactsOrBuilder( int index );

        // optional string platformName = 3;
        boolean hasPlatformName();

        /**
         * Returns the empty string when unset, decoding stored UTF-8 bytes on first call.
         */
        String getPlatformName();

        /**
         * Returns the field as UTF-8 bytes; bytes read from the wire come back unchanged, even
         * when they are not valid UTF-8.
         */
        ByteString getPlatformNameBytes();

        // optional string platformVersion = 4;
        boolean hasPlatformVersion();

        /**
         * Same decoding and default rules as getPlatformName, applied to field 4.
         */
        String getPlatformVersion();

        /**
         * Bytes form of field 4, converted and cached the same way as getPlatformNameBytes.
         */
        ByteString getPlatformVersionBytes();
    }

    /**
     * Protobuf type {@code ContactBackup}
     */
    public static final class ContactBackup extends GeneratedMessageV3 implements
            ContactBackupOrBuilder
    {
        private static final long                        serialVersionUID                         = 0L;
        // Use ContactBackup.newBuilder() to construct.
        private ContactBackup( final GeneratedMessageV3.Builder<?> builder )
        {
            // Used only by Builder.buildPartial; the base constructor takes over the builder's
            // unknown fields, and buildPartial then assigns every other field and the presence
            // bits directly.
            super( builder );
        }

        /**
         * Sets every field to its default and is the starting point for both DEFAULT_INSTANCE and
         * the parsing constructor, so fields absent from the input keep these values.
         */
        private ContactBackup()
        {
            this.version_ = 0L;
            // The shared immutable empty list; the parsing constructor swaps in its own ArrayList
            // before adding the first contact, and a message with no contacts keeps this one.
            this.contacts_ = Collections.emptyList();
            this.platformName_ = "";
            this.platformVersion_ = "";
        }

        @Override
        public final UnknownFieldSet getUnknownFields()
        {
            // Holds fields the parser did not recognize; writeTo appends them after the known
            // fields, and equals and hashCode include them.
            return this.unknownFields;
        }

        /**
         * Parsing constructor reached through PARSER.parsePartialFrom: it reads tags until end of
         * input, sets a presence bit for each scalar field it meets, appends each contact in wire
         * order, and keeps any other field in unknownFields. A repeated version or platform string
         * tag overwrites the earlier value.
         */
        private ContactBackup( final com.google.protobuf.CodedInputStream input,
                               final ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            // Runs the default constructor first so every field missing from the input keeps its
            // default value.
            this();
            // A null registry throws NullPointerException here, before any byte is read.
            Objects.requireNonNull( extensionRegistry );
            // Local flags for this parse only; bit 0x2 records that contacts_ now holds this
            // constructor's own ArrayList rather than the shared empty list.
            int mutable_bitField0_ = 0;
            // Collects every field whose tag is not handled below, so unrecognized data survives a
            // parse and rewrite.
            final com.google.protobuf.UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            try
            {
                boolean done = false;
                while( !done )
                {
                    // Each tag is the field number shifted left by three bits combined with the
                    // wire type; readTag returns 0 when the input is exhausted.
                    int tag = input.readTag();
                    switch( tag )
                    {
                    // Tag 0 means end of input, which ends the loop normally.
                    case 0:
                        done = true;
                        break;
                    default:
                    {
                        // Stores the unknown field and returns false only for an end-group tag,
                        // which also stops this loop.
                        if( !parseUnknownField( input, unknownFields, extensionRegistry, tag ) )
                        {
                            done = true;
                        }
                        break;
                    }
                    // Tag 8 is field 1 shifted left three bits, with wire type 0 for a varint.
                    case 8:
                    {
                        this.bitField0_ |= 0x00000001;
                        // The unsigned 64-bit value lands in a signed long, so a stored
                        // 18446744073709551615 reads back as -1.
                        this.version_ = input.readUInt64();
                        break;
                    }
                    // Tag 18 is field 2 with wire type 2, a length-delimited nested message; each
                    // occurrence adds one contact.
                    case 18:
                    {
                        // Only the first contact replaces the shared empty list, which cannot be
                        // added to; later ones reuse the same ArrayList.
                        if( ( mutable_bitField0_ & 0x00000002 ) != 0x00000002 )
                        {
                            this.contacts_ = new ArrayList<Contact>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        // readMessage reads the length prefix and hands exactly that many bytes to
                        // the Contact parser, passing the same registry down.
                        this.contacts_.add( input.readMessage( ContactBackup.Contact.PARSER, extensionRegistry ) );
                        break;
                    }
                    case 26:
                    {
                        // Tag 26 is field 3, length-delimited; the raw bytes are stored without
                        // UTF-8 validation, which getPlatformName performs lazily.
                        final ByteString bs = input.readBytes();
                        // Message bit 0x2 marks platformName as present; the builder uses 0x4 for
                        // the same field.
                        this.bitField0_ |= 0x00000002;
                        this.platformName_ = bs;
                        break;
                    }
                    case 34:
                    {
                        // Tag 34 is field 4, handled like platformName but recorded in message bit
                        // 0x4.
                        final ByteString bs = input.readBytes();
                        this.bitField0_ |= 0x00000004;
                        this.platformVersion_ = bs;
                        break;
                    }
                    }
                }
            }
            catch( final InvalidProtocolBufferException e )
            {
                // Attaches the partly filled message so callers such as Builder.mergeFrom can keep
                // the fields read before the error.
                throw e.setUnfinishedMessage( this );
            }
            catch( final IOException e )
            {
                // Any other I/O failure is rewrapped as InvalidProtocolBufferException, again
                // carrying the partial message.
                throw new InvalidProtocolBufferException( e ).setUnfinishedMessage( this );
            }
            finally
            {
                // Runs on success and on failure alike, so the partial message attached to an
                // exception also exposes an unmodifiable contact list.
                if( ( mutable_bitField0_ & 0x00000002 ) == 0x00000002 )
                {
                    this.contacts_ = Collections.unmodifiableList( this.contacts_ );
                }
                // Built in the finally block so unknown fields read before an error are kept in
                // the partial message too.
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        /**
         * Reads a static field of the outer class, which triggers the outer static initializer on
         * first use.
         */
        public static final Descriptors.Descriptor getDescriptor()
        {
            return ContactBackupProto.internal_static_ContactBackup_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable()
        {
            // ensureFieldAccessorsInitialized binds the table's names to this class and its
            // Builder on the first call and returns the same table afterwards.
            return ContactBackupProto.internal_static_ContactBackup_fieldAccessorTable.ensureFieldAccessorsInitialized( ContactBackup.class,
                                                                                                                        ContactBackup.Builder.class );
        }

        @Override
        public com.google.protobuf.Parser<ContactBackup> getParserForType()
        {
            // Lets generic protobuf code parse this type through the message instance without
            // naming the class.
            return ContactBackup.PARSER;
        }

        /**
         * Presence bits for the message: 0x1 version, 0x2 platformName, 0x4 platformVersion;
         * contacts need no bit because an empty list means absent.
         */
        private int                            bitField0_;
        // optional uint64 version = 1;
        public static final int                VERSION_FIELD_NUMBER     = 1;
        /**
         * Holds 0 when unset; writeTo, equals and hashCode look at the presence bit, not at this
         * value.
         */
        private long                           version_;

        @Override
        public boolean hasVersion()
        {
            // A parsed version of 0 still sets bit 0x1, so it counts as present.
            return( this.bitField0_ & 0x00000001 ) == 0x00000001;
        }

        @Override
        public long getVersion()
        {
            return this.version_;
        }

        // repeated .ContactBackup.Contact contacts = 2;
        public static final int                CONTACTS_FIELD_NUMBER    = 2;
        /**
         * Unmodifiable after parsing or a list-mode build, so the getters below can return it
         * directly without copying.
         */
        private List<ContactBackup.Contact>    contacts_;

        @Override
        public List<ContactBackup.Contact> getContactsList()
        {
            return this.contacts_;
        }

        @Override
        public List<? extends ContactBackup.ContactOrBuilder> getContactsOrBuilderList()
        {
            // Returns the same list as getContactsList; Contact implements ContactOrBuilder, so no
            // conversion is needed.
            return this.contacts_;
        }

        @Override
        public int getContactsCount()
        {
            return this.contacts_.size();
        }

        @Override
        public ContactBackup.Contact getContacts( final int index )
        {
            return this.contacts_.get( index );
        }

        @Override
        public ContactBackup.ContactOrBuilder getContactsOrBuilder( final int index )
        {
            return this.contacts_.get( index );
        }

        // optional string platformName = 3;
        public static final int                PLATFORMNAME_FIELD_NUMBER = 3;
        /**
         * Holds either a String or the UTF-8 ByteString read from the wire; the getters swap the
         * stored form on demand, and volatile makes the swapped value visible to other threads
         * reading this message.
         */
        private volatile Object                platformName_;

        @Override
        public boolean hasPlatformName()
        {
            // Masks message bit 0x2, the bit the parser and buildPartial assign to this field.
            return( this.bitField0_ & 0x00000002 ) == 0x00000002;
        }

        @Override
        public String getPlatformName()
        {
            // Reads the field once into a local so a concurrent swap between String and ByteString
            // cannot change its type mid-method.
            final Object ref = this.platformName_;
            if( ref instanceof String )
            {
                return (String)ref;
            }
            else
            {
                final ByteString bs = (ByteString)ref;
                // Decodes on every call until a String is cached; invalid sequences come out as
                // replacement characters.
                final String s = bs.toStringUtf8();
                // Caches the String only for valid UTF-8; invalid bytes stay stored so
                // getPlatformNameBytes and writeTo still see the exact bytes that were read.
                if( bs.isValidUtf8() )
                {
                    this.platformName_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getPlatformNameBytes()
        {
            final Object ref = this.platformName_;
            if( ref instanceof String )
            {
                // Encodes the String and caches the bytes, so repeated serialization does not
                // re-encode; a later getPlatformName decodes them again.
                final ByteString b = ByteString.copyFromUtf8( (String)ref );
                this.platformName_ = b;
                return b;
            }
            else
            {
                return (ByteString)ref;
            }
        }

        // optional string platformVersion = 4;
        public static final int                PLATFORMVERSION_FIELD_NUMBER = 4;
        /**
         * Same String-or-ByteString storage as platformName_, swapped on demand by the two getters
         * below.
         */
        private volatile Object                platformVersion_;

        @Override
        public boolean hasPlatformVersion()
        {
            // Masks message bit 0x4; in the builder this field uses bit 0x8.
            return( this.bitField0_ & 0x00000004 ) == 0x00000004;
        }

        @Override
        public String getPlatformVersion()
        {
            final Object ref = this.platformVersion_;
            if( ref instanceof String )
            {
                return (String)ref;
            }
            else
            {
                final ByteString bs = (ByteString)ref;
                final String s = bs.toStringUtf8();
                // A value such as "1.0" is valid UTF-8, so the first call caches the String and
                // later calls take the String branch.
                if( bs.isValidUtf8() )
                {
                    this.platformVersion_ = s;
                }
                return s;
            }
        }

        @Override
        public ByteString getPlatformVersionBytes()
        {
            final Object ref = this.platformVersion_;
            if( ref instanceof String )
            {
                // Replaces the cached String with its bytes; both forms hold the same text, so a
                // race between two threads only repeats the conversion.
                final ByteString b = ByteString.copyFromUtf8( (String)ref );
                this.platformVersion_ = b;
                return b;
            }
            else
            {
                return (ByteString)ref;
            }
        }

        /**
         * Caches the initialization check: -1 not yet checked, 1 initialized, 0 missing required
         * fields.
         */
        private byte memoizedIsInitialized = -1;

        @Override
        public final boolean isInitialized()
        {
            final byte isInitialized = this.memoizedIsInitialized;
            if( isInitialized == 1 )
                return true;
            if( isInitialized == 0 )
                return false;

            // No required fields exist in this message, so the first check stores 1 and every call
            // returns true.
            this.memoizedIsInitialized = 1;
            return true;
        }

        /**
         * Writes the present fields in field-number order 1 to 4, then the unknown fields, using
         * the same presence tests as getSerializedSize so the two agree on length.
         */
        @Override
        public void writeTo( final com.google.protobuf.CodedOutputStream output ) throws IOException
        {
            if( ( this.bitField0_ & 0x00000001 ) == 0x00000001 )
            {
                // Only written when present; an unset version is absent from the output even
                // though version_ holds 0.
                output.writeUInt64( 1, this.version_ );
            }
            // Each contact becomes its own length-delimited field 2 in list order; an empty list
            // writes nothing.
            for( int i = 0; i < this.contacts_.size(); i++ )
            {
                output.writeMessage( 2, this.contacts_.get( i ) );
            }
            if( ( this.bitField0_ & 0x00000002 ) == 0x00000002 )
            {
                // writeString accepts either stored form, writing a ByteString as is and encoding
                // a String as UTF-8.
                GeneratedMessageV3.writeString( output, 3, this.platformName_ );
            }
            if( ( this.bitField0_ & 0x00000004 ) == 0x00000004 )
            {
                GeneratedMessageV3.writeString( output, 4, this.platformVersion_ );
            }
            // Unknown fields always go last, so a field that sat between known fields in the input
            // moves to the end when rewritten.
            this.unknownFields.writeTo( output );
        }

        /**
         * Computes the exact encoded size once and caches it in the base class's memoizedSize,
         * which works because a built message never changes. For example, version 1 plus one
         * contact with only starred set gives 2 bytes for the version and 4 for the contact (tag,
         * length 2, then its 2 bytes), 6 in total.
         */
        @Override
        public int getSerializedSize()
        {
            // -1 marks a size not yet computed.
            final int memoSize = this.memoizedSize;
            if( memoSize != -1 )
                return memoSize;

            int size = 0;
            if( ( this.bitField0_ & 0x00000001 ) == 0x00000001 )
            {
                // Tag byte plus the varint, so version 1 costs 2 bytes and version 300 costs 3.
                size += CodedOutputStream.computeUInt64Size( 1, this.version_ );
            }
            for( int i = 0; i < this.contacts_.size(); i++ )
            {
                // computeMessageSize adds the tag, the varint length prefix and the contact's own
                // getSerializedSize, which Contact memoizes as well.
                size += CodedOutputStream.computeMessageSize( 2, this.contacts_.get( i ) );
            }
            if( ( this.bitField0_ & 0x00000002 ) == 0x00000002 )
            {
                // For a three-letter ASCII name this is 1 tag byte, 1 length byte and 3 data
                // bytes, 5 in total.
                size += GeneratedMessageV3.computeStringSize( 3, this.platformName_ );
            }
            if( ( this.bitField0_ & 0x00000004 ) == 0x00000004 )
            {
                size += GeneratedMessageV3.computeStringSize( 4, this.platformVersion_ );
            }
            size += this.unknownFields.getSerializedSize();
            // Safe to cache because all fields are fixed once the message is built.
            this.memoizedSize = size;
            return size;
        }

        /**
         * Field-by-field comparison: presence must match for each optional field, values are
         * compared only when present, and unknown fields must be equal too.
         */
        @Override
        public boolean equals( final Object obj )
        {
            if( obj == this )
            {
                return true;
            }
            if( !( obj instanceof ContactBackup ) )
            {
                // A non-ContactBackup argument, null included, goes to the base class comparison.
                return super.equals( obj );
            }
            final ContactBackup other = (ContactBackup)obj;

            boolean result = true;
            // An unset version and an explicit version of 0 both read 0 but make the messages
            // unequal here.
            result = result && ( hasVersion() == other.hasVersion() );
            if( hasVersion() )
            {
                result = result && ( getVersion() == other.getVersion() );
            }
            // List equality compares contacts pairwise in order, so the same contacts in a
            // different order are unequal.
            result = result && getContactsList().equals( other.getContactsList() );
            result = result && ( hasPlatformName() == other.hasPlatformName() );
            if( hasPlatformName() )
            {
                // Compares decoded strings, so a message holding bytes and one holding a String
                // with the same text are equal.
                result = result && getPlatformName().equals( other.getPlatformName() );
            }
            result = result && ( hasPlatformVersion() == other.hasPlatformVersion() );
            if( hasPlatformVersion() )
            {
                result = result && getPlatformVersion().equals( other.getPlatformVersion() );
            }
            // Unknown fields count, so two messages differing only in unrecognized data are
            // unequal.
            result = result && this.unknownFields.equals( other.unknownFields );
            return result;
        }

        /**
         * Hashes the same things equals compares, in a fixed order, and caches the result in the
         * base class's memoizedHashCode.
         */
        @Override
        public int hashCode()
        {
            // 0 marks an uncached hash; a computed hash that happens to be 0 is simply recomputed
            // on each call.
            if( memoizedHashCode != 0 )
            {
                return memoizedHashCode;
            }
            int hash = 41;
            // Mixing in the descriptor's hash separates messages of different types that hold the
            // same values.
            hash = ( 19 * hash ) + getDescriptor().hashCode();
            if( hasVersion() )
            {
                // Each present field first mixes in its field number with factor 37, then its
                // value hash with factor 53, so equal values in different fields hash differently.
                hash = ( 37 * hash ) + 1;
                hash = ( 53 * hash ) + Internal.hashLong( getVersion() );
            }
            // An empty list is skipped, which keeps the hash consistent with equals, where two
            // empty lists are equal.
            if( getContactsCount() > 0 )
            {
                hash = ( 37 * hash ) + 2;
                hash = ( 53 * hash ) + getContactsList().hashCode();
            }
            if( hasPlatformName() )
            {
                hash = ( 37 * hash ) + 3;
                hash = ( 53 * hash ) + getPlatformName().hashCode();
            }
            if( hasPlatformVersion() )
            {
                hash = ( 37 * hash ) + 4;
                hash = ( 53 * hash ) + getPlatformVersion().hashCode();
            }
            hash = ( 29 * hash ) + this.unknownFields.hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final ByteBuffer data ) throws InvalidProtocolBufferException
        {
            // Parses the buffer's remaining bytes as one message and throws
            // InvalidProtocolBufferException on malformed input.
            return PARSER.parseFrom( data );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final ByteBuffer data,
                                               final ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            // The registry is passed down to the parsing constructor, which rejects null.
            return PARSER.parseFrom( data, extensionRegistry );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final ByteString data ) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final ByteString data,
                                               final com.google.protobuf.ExtensionRegistryLite extensionRegistry )
                throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data, extensionRegistry );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final byte[] data ) throws InvalidProtocolBufferException
        {
            // Parses the whole array as one message.
            return PARSER.parseFrom( data );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final byte[] data, final ExtensionRegistryLite extensionRegistry ) throws InvalidProtocolBufferException
        {
            return PARSER.parseFrom( data, extensionRegistry );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final InputStream input ) throws IOException
        {
            // Stream forms go through parseWithIOException, which rethrows a stream failure as its
            // plain IOException instead of InvalidProtocolBufferException.
            return GeneratedMessageV3.parseWithIOException( PARSER, input );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final InputStream input, final ExtensionRegistryLite extensionRegistry ) throws IOException
        {
            return GeneratedMessageV3.parseWithIOException( PARSER, input, extensionRegistry );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseDelimitedFrom( final InputStream input ) throws IOException
        {
            // Reads a varint length prefix and then exactly that many bytes, so several messages
            // can share one stream; it returns null if the stream ends before the prefix.
            return GeneratedMessageV3.parseDelimitedWithIOException( PARSER, input );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseDelimitedFrom( final InputStream input, final ExtensionRegistryLite extensionRegistry ) throws IOException
        {
            return GeneratedMessageV3.parseDelimitedWithIOException( PARSER, input, extensionRegistry );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final com.google.protobuf.CodedInputStream input ) throws IOException
        {
            // Reads from an existing CodedInputStream up to its end or current limit.
            return GeneratedMessageV3.parseWithIOException( PARSER, input );
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup parseFrom( final com.google.protobuf.CodedInputStream input,
                                               final ExtensionRegistryLite extensionRegistry ) throws IOException
        {
            return GeneratedMessageV3.parseWithIOException( PARSER, input, extensionRegistry );
        }

        @Override
        public ContactBackup.Builder newBuilderForType()
        {
            return newBuilder();
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup.Builder newBuilder()
        {
            // A builder from the shared default instance starts empty, since toBuilder skips the
            // merge for it.
            return DEFAULT_INSTANCE.toBuilder();
        }

        @SuppressWarnings( "javadoc" )
        public static ContactBackup.Builder newBuilder( final ContactBackup prototype )
        {
            // Copies the prototype's present fields, contacts and unknown fields into a new
            // builder through mergeFrom.
            return DEFAULT_INSTANCE.toBuilder().mergeFrom( prototype );
        }

        @Override
        public ContactBackup.Builder toBuilder()
        {
            // The identity check avoids merging the default instance, which would add nothing.
            return this == DEFAULT_INSTANCE ? new ContactBackup.Builder() : new ContactBackup.Builder().mergeFrom( this );
        }

        @Override
        protected ContactBackup.Builder newBuilderForType( final GeneratedMessageV3.BuilderParent parent )
        {
            // Creates a builder that reports changes to the given parent, used when this message
            // is edited as a field inside another builder.
            final ContactBackup.Builder builder = new ContactBackup.Builder( parent );
            return builder;
        }

        /**
         * Protobuf type {@code ContactBackup}
         */
        public static final class Builder extends GeneratedMessageV3.Builder<ContactBackup.Builder> implements
                ContactBackupOrBuilder
        {
            public static final Descriptors.Descriptor getDescriptor()
            {
                return ContactBackupProto.internal_static_ContactBackup_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable()
            {
                return ContactBackupProto.internal_static_ContactBackup_fieldAccessorTable.ensureFieldAccessorsInitialized( ContactBackup.class,
                                                                                                                            ContactBackup.Builder.class );
            }

            // Construct using com.selrofen.proto.ContactBackupProto.ContactBackup.newBuilder()
            private Builder()
            {
                // Eagerly creates the contact field builder only when the library's
                // alwaysUseFieldBuilders flag is set.
                maybeForceBuilderInitialization();
            }

            private Builder( final GeneratedMessageV3.BuilderParent parent )
            {
                // The parent receives change notices through onChanged, so edits here mark the
                // parent builder as modified.
                super( parent );
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization()
            {
                if( GeneratedMessageV3.alwaysUseFieldBuilders )
                {
                    // Creating the field builder here means every later contacts call takes the
                    // contactsBuilder_ branch.
                    getContactsFieldBuilder();
                }
            }

            /**
             * Resets every field to its default and clears all presence bits, then returns this
             * builder for chaining.
             */
            @Override
            public ContactBackup.Builder clear()
            {
                // The base class clears the unknown fields.
                super.clear();
                this.version_ = 0L;
                this.bitField0_ = ( this.bitField0_ & ~0x00000001 );
                // In list mode the shared empty list replaces the current one and bit 0x2 drops,
                // so the next add allocates a fresh ArrayList.
                if( this.contactsBuilder_ == null )
                {
                    this.contacts_ = Collections.emptyList();
                    this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                }
                else
                {
                    // In field-builder mode the field builder empties itself and stays in use.
                    this.contactsBuilder_.clear();
                }
                this.platformName_ = "";
                // Builder bit 0x4 is platformName and 0x8 is platformVersion, one position higher
                // than in the message because bit 0x2 is taken by the list-ownership flag.
                this.bitField0_ = ( this.bitField0_ & ~0x00000004 );
                this.platformVersion_ = "";
                this.bitField0_ = ( this.bitField0_ & ~0x00000008 );
                return this;
            }

            @Override
            public Descriptors.Descriptor getDescriptorForType()
            {
                return ContactBackupProto.internal_static_ContactBackup_descriptor;
            }

            @Override
            public ContactBackup getDefaultInstanceForType()
            {
                return ContactBackup.getDefaultInstance();
            }

            /**
             * Builds and then checks required fields; with none declared the check passes, so
             * build differs from buildPartial only by that call.
             */
            @Override
            public ContactBackup build()
            {
                final ContactBackup result = buildPartial();
                if( !result.isInitialized() )
                {
                    throw newUninitializedMessageException( result );
                }
                return result;
            }

            /**
             * Copies every field into a new message and translates the builder's presence bits
             * into the message layout. For example, builder bits 0xD (version 0x1, platformName
             * 0x4, platformVersion 0x8) become message bits 0x7.
             */
            @Override
            public ContactBackup buildPartial()
            {
                final ContactBackup result = new ContactBackup( this );
                // Snapshot of the bits taken before the contacts step below clears bit 0x2; only
                // bits 0x1, 0x4 and 0x8 are read from it.
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if( ( from_bitField0_ & 0x00000001 ) == 0x00000001 )
                {
                    to_bitField0_ |= 0x00000001;
                }
                // Values are copied whether or not they are present; the message's presence bits
                // alone decide whether they are written or reported.
                result.version_ = this.version_;
                if( this.contactsBuilder_ == null )
                {
                    if( ( this.bitField0_ & 0x00000002 ) == 0x00000002 )
                    {
                        // Wraps the list read-only and drops ownership, so the message and builder
                        // share one list until the builder's next edit copies it through
                        // ensureContactsIsMutable.
                        this.contacts_ = Collections.unmodifiableList( this.contacts_ );
                        this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                    }
                    // Passed by reference; no copy is made here.
                    result.contacts_ = this.contacts_;
                }
                else
                {
                    // In field-builder mode the field builder produces the list, building any open
                    // nested Contact builders.
                    result.contacts_ = this.contactsBuilder_.build();
                }
                if( ( from_bitField0_ & 0x00000004 ) == 0x00000004 )
                {
                    // Builder bit 0x4 (platformName) becomes message bit 0x2.
                    to_bitField0_ |= 0x00000002;
                }
                // The stored String or ByteString is shared as is; both types are immutable.
                result.platformName_ = this.platformName_;
                if( ( from_bitField0_ & 0x00000008 ) == 0x00000008 )
                {
                    // Builder bit 0x8 (platformVersion) becomes message bit 0x4.
                    to_bitField0_ |= 0x00000004;
                }
                result.platformVersion_ = this.platformVersion_;
                result.bitField0_ = to_bitField0_;
                // Marks the builder clean, so its next change notifies a parent again.
                onBuilt();
                return result;
            }

            @Override
            public ContactBackup.Builder clone()
            {
                // The base class builds a partial message and merges it into a fresh builder; this
                // override only narrows the return type.
                return (ContactBackup.Builder)super.clone();
            }

            @Override
            public ContactBackup.Builder setField( final Descriptors.FieldDescriptor field, final Object value )
            {
                // This and the next four overrides only narrow the return type of the reflective
                // base methods, which work through the field accessor table.
                return (ContactBackup.Builder)super.setField( field, value );
            }

            @Override
            public ContactBackup.Builder clearField( final Descriptors.FieldDescriptor field )
            {
                return (ContactBackup.Builder)super.clearField( field );
            }

            @Override
            public ContactBackup.Builder clearOneof( final Descriptors.OneofDescriptor oneof )
            {
                return (ContactBackup.Builder)super.clearOneof( oneof );
            }

            @Override
            public ContactBackup.Builder setRepeatedField( final Descriptors.FieldDescriptor field, final int index, final Object value )
            {
                return (ContactBackup.Builder)super.setRepeatedField( field, index, value );
            }

            @Override
            public ContactBackup.Builder addRepeatedField( final Descriptors.FieldDescriptor field, final Object value )
            {
                return (ContactBackup.Builder)super.addRepeatedField( field, value );
            }

            /**
             * Dispatches to the typed merge when possible; any other message goes to the
             * reflective base merge, which requires the same descriptor and throws
             * IllegalArgumentException otherwise.
             */
            @Override
            public ContactBackup.Builder mergeFrom( final Message other )
            {
                if( other instanceof ContactBackup )
                {
                    return mergeFrom( (ContactBackup)other );
                }
                else
                {
                    super.mergeFrom( other );
                    return this;
                }
            }

            /**
             * Merges another message into this builder: present scalar fields in other overwrite
             * the ones here, contacts from other are appended after existing ones, and unknown
             * fields are merged.
             */
            public ContactBackup.Builder mergeFrom( final ContactBackup other )
            {
                // Identity check only: merging the shared default instance would add nothing, so
                // it returns at once.
                if( other == ContactBackup.getDefaultInstance() )
                    return this;
                if( other.hasVersion() )
                {
                    // setVersion also sets the presence bit and calls onChanged.
                    setVersion( other.getVersion() );
                }
                if( this.contactsBuilder_ == null )
                {
                    // An empty incoming list changes nothing and does not call onChanged.
                    if( !other.contacts_.isEmpty() )
                    {
                        if( this.contacts_.isEmpty() )
                        {
                            // With nothing here yet the builder adopts the other message's
                            // unmodifiable list instead of copying, and clears the ownership bit
                            // so a later edit copies first.
                            this.contacts_ = other.contacts_;
                            this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                        }
                        else
                        {
                            // Otherwise a private copy is ensured and the incoming contacts are
                            // appended after the existing ones; for example [A] merged with [B, C]
                            // gives [A, B, C].
                            ensureContactsIsMutable();
                            this.contacts_.addAll( other.contacts_ );
                        }
                        onChanged();
                    }
                }
                else
                {
                    if( !other.contacts_.isEmpty() )
                    {
                        if( this.contactsBuilder_.isEmpty() )
                        {
                            // An empty field builder is discarded so list mode can adopt the
                            // incoming list without copying, as in the branch above.
                            this.contactsBuilder_.dispose();
                            this.contactsBuilder_ = null;
                            this.contacts_ = other.contacts_;
                            this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                            // When the library forces field builders a new one is created over the
                            // adopted list; otherwise the builder stays in list mode.
                            this.contactsBuilder_ = GeneratedMessageV3.alwaysUseFieldBuilders ? getContactsFieldBuilder() : null;
                        }
                        else
                        {
                            // A non-empty field builder appends the incoming messages after its
                            // own.
                            this.contactsBuilder_.addAllMessages( other.contacts_ );
                        }
                    }
                }
                if( other.hasPlatformName() )
                {
                    this.bitField0_ |= 0x00000004;
                    // Copies the stored form directly, String or ByteString, with no decode or
                    // validation.
                    this.platformName_ = other.platformName_;
                    onChanged();
                }
                if( other.hasPlatformVersion() )
                {
                    this.bitField0_ |= 0x00000008;
                    this.platformVersion_ = other.platformVersion_;
                    onChanged();
                }
                // Merges rather than replaces, so unknown fields from both sides are kept.
                this.mergeUnknownFields( other.unknownFields );
                onChanged();
                return this;
            }

            /**
             * No required fields, so a builder is always ready to build.
             */
            @Override
            public final boolean isInitialized()
            {
                return true;
            }

            /**
             * Parses from the stream and merges the result into this builder; on a parse failure
             * the fields read before the error are still merged, then the exception is rethrown.
             */
            @Override
            public ContactBackup.Builder mergeFrom( final com.google.protobuf.CodedInputStream input,
                                                    final com.google.protobuf.ExtensionRegistryLite extensionRegistry ) throws IOException
            {
                ContactBackup parsedMessage = null;
                try
                {
                    // A partial parse, so the required-field check is skipped here.
                    parsedMessage = ContactBackup.PARSER.parsePartialFrom( input, extensionRegistry );
                }
                catch( final InvalidProtocolBufferException e )
                {
                    // Recovers the partial message the parsing constructor attached to the
                    // exception, which the finally block below then merges.
                    parsedMessage = (ContactBackup)e.getUnfinishedMessage();
                    // unwrapIOException rethrows a wrapped stream failure as its original
                    // IOException and otherwise the parse exception itself.
                    throw e.unwrapIOException();
                }
                finally
                {
                    // Null only if no message, not even a partial one, is available, in which case
                    // nothing is merged.
                    if( parsedMessage != null )
                    {
                        mergeFrom( parsedMessage );
                    }
                }
                return this;
            }

            /**
             * Builder presence bits: 0x1 version, 0x2 contacts_ is this builder's own mutable
             * list, 0x4 platformName, 0x8 platformVersion; buildPartial maps them onto the message
             * layout.
             */
            private int         bitField0_;
            // optional uint64 version = 1;
            private long        version_;

            @Override
            public boolean hasVersion()
            {
                return( this.bitField0_ & 0x00000001 ) == 0x00000001;
            }

            @Override
            public long getVersion()
            {
                return this.version_;
            }

            /**
             * Any long is accepted; a negative value is written as a large unsigned number, so -1
             * goes out as 18446744073709551615.
             */
            public ContactBackup.Builder setVersion( final long value )
            {
                this.bitField0_ |= 0x00000001;
                this.version_ = value;
                onChanged();
                return this;
            }

            /**
             * Resets to 0 and drops the presence bit, so writeTo omits the field again.
             */
            public ContactBackup.Builder clearVersion()
            {
                this.bitField0_ = ( this.bitField0_ & ~0x00000001 );
                this.version_ = 0L;
                onChanged();
                return this;
            }

            // repeated .ContactBackup.Contact contacts = 2;
            private List<ContactBackup.Contact>                                                    contacts_          = Collections.emptyList();
            /**
             * contacts_ and contactsBuilder_ are two storage modes: while contactsBuilder_ is null
             * the list holds the contacts, and once getContactsFieldBuilder creates it contacts_
             * becomes null and only the field builder is used. Each contacts method checks which
             * mode is active.
             */
            private RepeatedFieldBuilderV3<ContactBackup.Contact, ContactBackup.Contact.Builder, ContactBackup.ContactOrBuilder> contactsBuilder_;

            /**
             * Copy-on-write guard: before the first edit it copies the current list, which may be
             * shared with a built message or adopted from another, into a private ArrayList and
             * sets bit 0x2.
             */
            private void ensureContactsIsMutable()
            {
                if( ( this.bitField0_ & 0x00000002 ) != 0x00000002 )
                {
                    // Copying protects a list that a built message may still return from
                    // getContactsList.
                    this.contacts_ = new ArrayList<ContactBackup.Contact>( this.contacts_ );
                    this.bitField0_ |= 0x00000002;
                }
            }

            @Override
            public List<ContactBackup.Contact> getContactsList()
            {
                if( this.contactsBuilder_ == null )
                {
                    // The returned view is read-only; changes must go through the builder methods.
                    return Collections.unmodifiableList( this.contacts_ );
                }
                else
                {
                    // In field-builder mode the list comes from the field builder rather than from
                    // contacts_, which is null.
                    return this.contactsBuilder_.getMessageList();
                }
            }

            @Override
            public int getContactsCount()
            {
                if( this.contactsBuilder_ == null )
                {
                    return this.contacts_.size();
                }
                else
                {
                    return this.contactsBuilder_.getCount();
                }
            }

            @Override
            public ContactBackup.Contact getContacts( final int index )
            {
                if( this.contactsBuilder_ == null )
                {
                    return this.contacts_.get( index );
                }
                else
                {
                    return this.contactsBuilder_.getMessage( index );
                }
            }

            /**
             * Replaces the contact at index; an index outside the list throws from the list, and a
             * null value throws NullPointerException in list mode.
             */
            public ContactBackup.Builder setContacts( final int index, final ContactBackup.Contact value )
            {
                if( this.contactsBuilder_ == null )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    ensureContactsIsMutable();
                    this.contacts_.set( index, value );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.setMessage( index, value );
                }
                return this;
            }

            /**
             * Builds the given Contact.Builder immediately and stores the resulting message, so
             * later changes to that builder are not seen here.
             */
            public ContactBackup.Builder setContacts( final int index, final ContactBackup.Contact.Builder builderForValue )
            {
                if( this.contactsBuilder_ == null )
                {
                    ensureContactsIsMutable();
                    this.contacts_.set( index, builderForValue.build() );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.setMessage( index, builderForValue.build() );
                }
                return this;
            }

            /**
             * Appends a contact to the end of the list; null throws NullPointerException in list
             * mode.
             */
            public ContactBackup.Builder addContacts( final ContactBackup.Contact value )
            {
                if( this.contactsBuilder_ == null )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    ensureContactsIsMutable();
                    this.contacts_.add( value );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.addMessage( value );
                }
                return this;
            }

            /**
             * Inserts at index, shifting later contacts right; index may equal the current count
             * to append.
             */
            public ContactBackup.Builder addContacts( final int index, final ContactBackup.Contact value )
            {
                if( this.contactsBuilder_ == null )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    ensureContactsIsMutable();
                    this.contacts_.add( index, value );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.addMessage( index, value );
                }
                return this;
            }

            /**
             * Stores a message built from the builder at this moment, like the indexed setter.
             */
            public ContactBackup.Builder addContacts( final ContactBackup.Contact.Builder builderForValue )
            {
                if( this.contactsBuilder_ == null )
                {
                    ensureContactsIsMutable();
                    this.contacts_.add( builderForValue.build() );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.addMessage( builderForValue.build() );
                }
                return this;
            }

            public ContactBackup.Builder addContacts( final int index, final ContactBackup.Contact.Builder builderForValue )
            {
                if( this.contactsBuilder_ == null )
                {
                    ensureContactsIsMutable();
                    this.contacts_.add( index, builderForValue.build() );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.addMessage( index, builderForValue.build() );
                }
                return this;
            }

            /**
             * Appends every element of values in iteration order after a private copy is ensured.
             */
            public ContactBackup.Builder addAllContacts( final Iterable<? extends ContactBackup.Contact> values )
            {
                if( this.contactsBuilder_ == null )
                {
                    ensureContactsIsMutable();
                    AbstractMessageLite.Builder.addAll( values, this.contacts_ );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.addAllMessages( values );
                }
                return this;
            }

            /**
             * List mode returns to the shared empty list and drops ownership; field-builder mode
             * keeps its field builder and empties it.
             */
            public ContactBackup.Builder clearContacts()
            {
                if( this.contactsBuilder_ == null )
                {
                    this.contacts_ = Collections.emptyList();
                    this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.clear();
                }
                return this;
            }

            /**
             * Removes one contact and shifts the later ones left; index must be within range.
             */
            public ContactBackup.Builder removeContacts( final int index )
            {
                if( this.contactsBuilder_ == null )
                {
                    ensureContactsIsMutable();
                    this.contacts_.remove( index );
                    onChanged();
                }
                else
                {
                    this.contactsBuilder_.remove( index );
                }
                return this;
            }

            /**
             * Returns a live nested builder for the contact at index; this permanently switches
             * the builder to field-builder mode, and edits to the returned builder show up in the
             * next build.
             */
            public ContactBackup.Contact.Builder getContactsBuilder( final int index )
            {
                return getContactsFieldBuilder().getBuilder( index );
            }

            @Override
            public ContactBackup.ContactOrBuilder getContactsOrBuilder( final int index )
            {
                if( this.contactsBuilder_ == null )
                {
                    return this.contacts_.get( index );
                }
                else
                {
                    return this.contactsBuilder_.getMessageOrBuilder( index );
                }
            }

            @Override
            public List<? extends ContactBackup.ContactOrBuilder> getContactsOrBuilderList()
            {
                // In field-builder mode, contacts opened for editing are returned as their live
                // builders.
                if( this.contactsBuilder_ != null )
                {
                    return this.contactsBuilder_.getMessageOrBuilderList();
                }
                else
                {
                    return Collections.unmodifiableList( this.contacts_ );
                }
            }

            /**
             * Appends a new empty contact and returns its live builder, switching to field-builder
             * mode.
             */
            public ContactBackup.Contact.Builder addContactsBuilder()
            {
                return getContactsFieldBuilder().addBuilder( ContactBackup.Contact.getDefaultInstance() );
            }

            /**
             * Inserts an empty contact at index and returns its builder, shifting later contacts
             * right.
             */
            public ContactBackup.Contact.Builder addContactsBuilder( final int index )
            {
                return getContactsFieldBuilder().addBuilder( index,
                                                             ContactBackup.Contact.getDefaultInstance() );
            }

            /**
             * Returns builders for every contact, creating one nested builder per entry.
             */
            public List<ContactBackup.Contact.Builder> getContactsBuilderList()
            {
                return getContactsFieldBuilder().getBuilderList();
            }

            /**
             * Creates the field builder on first call and returns it afterwards; after creation
             * contacts_ is null, so code must not read contacts_ without first checking that
             * contactsBuilder_ is null.
             */
            private RepeatedFieldBuilderV3<ContactBackup.Contact, ContactBackup.Contact.Builder, ContactBackup.ContactOrBuilder> getContactsFieldBuilder()
            {
                if( this.contactsBuilder_ == null )
                {
                    // Hands over the current list together with whether this builder owns it (bit
                    // 0x2), so the field builder knows whether the list may be changed in place;
                    // the parent and clean state let nested edits notify this builder.
                    this.contactsBuilder_ = new
                        RepeatedFieldBuilderV3<ContactBackup.Contact, ContactBackup.Contact.Builder, ContactBackup.ContactOrBuilder>(
                                                                                                                                    this.contacts_,
                                                                                                                                    ( this.bitField0_ & 0x00000002 ) == 0x00000002,
                                                                                                                                    getParentForChildren(),
                                                                                                                                    isClean() );
                    // Drops the list reference so only the field builder holds the contacts from
                    // now on.
                    this.contacts_ = null;
                }
                return this.contactsBuilder_;
            }

            // optional string platformName = 3;
            private Object platformName_ = "";

            @Override
            public boolean hasPlatformName()
            {
                // Builder bit 0x4, which buildPartial maps to message bit 0x2.
                return( this.bitField0_ & 0x00000004 ) == 0x00000004;
            }

            @Override
            public String getPlatformName()
            {
                final Object ref = this.platformName_;
                if( !( ref instanceof String ) )
                {
                    final ByteString bs = (ByteString)ref;
                    final String s = bs.toStringUtf8();
                    // Same caching rule as the message getter: only valid UTF-8 replaces the
                    // stored bytes with a String.
                    if( bs.isValidUtf8() )
                    {
                        this.platformName_ = s;
                    }
                    return s;
                }
                else
                {
                    return (String)ref;
                }
            }

            @Override
            public ByteString getPlatformNameBytes()
            {
                final Object ref = this.platformName_;
                if( ref instanceof String )
                {
                    final ByteString b = ByteString.copyFromUtf8( (String)ref );
                    // Caches the encoded bytes, so a following build hands bytes to the message
                    // and writeTo needs no encoding.
                    this.platformName_ = b;
                    return b;
                }
                else
                {
                    return (ByteString)ref;
                }
            }

            /**
             * Rejects null; the String is stored as given and encoded only when bytes are
             * requested or written.
             */
            public ContactBackup.Builder setPlatformName( final String value )
            {
                if( value == null )
                {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 0x00000004;
                this.platformName_ = value;
                onChanged();
                return this;
            }

            public ContactBackup.Builder clearPlatformName()
            {
                this.bitField0_ = ( this.bitField0_ & ~0x00000004 );
                // Resets to the default instance's value, the empty string, after clearing the
                // presence bit.
                this.platformName_ = getDefaultInstance().getPlatformName();
                onChanged();
                return this;
            }

            /**
             * Stores the bytes without UTF-8 validation; invalid bytes are written back unchanged
             * and decoded with replacement characters by getPlatformName.
             */
            public ContactBackup.Builder setPlatformNameBytes( final ByteString value )
            {
                if( value == null )
                {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 0x00000004;
                this.platformName_ = value;
                onChanged();
                return this;
            }

            // optional string platformVersion = 4;
            private Object platformVersion_ = "";

            @Override
            public boolean hasPlatformVersion()
            {
                // Builder bit 0x8, which buildPartial maps to message bit 0x4.
                return( this.bitField0_ & 0x00000008 ) == 0x00000008;
            }

            @Override
            public String getPlatformVersion()
            {
                final Object ref = this.platformVersion_;
                if( !( ref instanceof String ) )
                {
                    final ByteString bs = (ByteString)ref;
                    final String s = bs.toStringUtf8();
                    if( bs.isValidUtf8() )
                    {
                        this.platformVersion_ = s;
                    }
                    return s;
                }
                else
                {
                    return (String)ref;
                }
            }

            @Override
            public ByteString getPlatformVersionBytes()
            {
                final Object ref = this.platformVersion_;
                if( ref instanceof String )
                {
                    final ByteString b = ByteString.copyFromUtf8( (String)ref );
                    this.platformVersion_ = b;
                    return b;
                }
                else
                {
                    return (ByteString)ref;
                }
            }

            /**
             * Same rules as setPlatformName, for field 4 under builder bit 0x8.
             */
            public ContactBackup.Builder setPlatformVersion( final String value )
            {
                if( value == null )
                {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 0x00000008;
                this.platformVersion_ = value;
                onChanged();
                return this;
            }

            public ContactBackup.Builder clearPlatformVersion()
            {
                this.bitField0_ = ( this.bitField0_ & ~0x00000008 );
                // Restores the empty default after clearing bit 0x8.
                this.platformVersion_ = getDefaultInstance().getPlatformVersion();
                onChanged();
                return this;
            }

            /**
             * Bytes are stored unvalidated, as in setPlatformNameBytes.
             */
            public ContactBackup.Builder setPlatformVersionBytes( final ByteString value )
            {
                if( value == null )
                {
                    throw new NullPointerException();
                }
                this.bitField0_ |= 0x00000008;
                this.platformVersion_ = value;
                onChanged();
                return this;
            }

            @Override
            public final ContactBackup.Builder setUnknownFields( final UnknownFieldSet unknownFields )
            {
                // Replaces all unknown fields; only the return type is narrowed.
                return super.setUnknownFields( unknownFields );
            }

            @Override
            public final ContactBackup.Builder mergeUnknownFields( final UnknownFieldSet unknownFields )
            {
                // Merges the given set into the existing unknown fields; only the return type is
                // narrowed.
                return super.mergeUnknownFields( unknownFields );
            }
        }

        /**
         * One contact entry, stored in the repeated contacts field of ContactBackup. It follows
         * the outer message's patterns: a presence bit per field, lazily converted strings, a
         * parsing constructor, memoized size and hash, and its own Builder whose presence bits
         * match the message's one-to-one.
         */
        public static final class Contact extends GeneratedMessageV3 implements
                ContactOrBuilder
        {
            private static final long                     serialVersionUID              = 0L;
            // Use Contact.newBuilder() to construct.
            private Contact( final GeneratedMessageV3.Builder<?> builder )
            {
                // Used by Contact.Builder.buildPartial; the base class takes the builder's unknown
                // fields.
                super( builder );
            }

            /**
             * Defaults for DEFAULT_INSTANCE and for the parsing constructor: empty strings, false
             * flags, status number 0 and an empty signing key.
             */
            private Contact()
            {
                this.idHash_ = "";
                this.id_ = "";
                this.name_ = "";
                this.customName_ = "";
                this.starred_ = false;
                this.blocked_ = false;
                this.inactive_ = false;
                this.inNetwork_ = false;
                this.verificationStatus_ = 0;
                // ByteString.EMPTY is a shared empty value, so the default needs no allocation.
                this.signingKey_ = ByteString.EMPTY;
            }

            @Override
            public final UnknownFieldSet getUnknownFields()
            {
                return this.unknownFields;
            }

            /**
             * Parsing constructor reached through Contact.PARSER, including for each nested
             * contact read by the outer parser. Fields may arrive in any order; a repeated tag
             * overwrites the earlier value.
             */
            private Contact( final com.google.protobuf.CodedInputStream input,
                             final ExtensionRegistryLite extensionRegistry )
                    throws InvalidProtocolBufferException
            {
                this();
                // A null registry fails here, before reading.
                Objects.requireNonNull( extensionRegistry );
                final com.google.protobuf.UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
                try
                {
                    boolean done = false;
                    while( !done )
                    {
                        // Tag = field number shifted left three bits, combined with the wire type;
                        // wire type 2 marks length-delimited strings and bytes, wire type 0
                        // varints.
                        final int tag = input.readTag();
                        switch( tag )
                        {
                        case 0:
                            done = true;
                            break;
                        default:
                        {
                            // Keeps unrecognized fields for re-serialization; false means an
                            // end-group tag was read and parsing stops.
                            if( !parseUnknownField( input, unknownFields, extensionRegistry, tag ) )
                            {
                                done = true;
                            }
                            break;
                        }
                        // Tag 10 is field 1, wire type 2; the bytes are stored unvalidated for
                        // lazy UTF-8 decoding.
                        case 10:
                        {
                            final ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000001;
                            this.idHash_ = bs;
                            break;
                        }
                        // Tag 18 is field 2, stored raw in id_ with bit 0x2.
                        case 18:
                        {
                            final ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000002;
                            this.id_ = bs;
                            break;
                        }
                        // Tag 26 is field 3, stored raw in name_ with bit 0x4.
                        case 26:
                        {
                            final ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000004;
                            this.name_ = bs;
                            break;
                        }
                        // Tag 32 is field 4, a varint bool; any nonzero value reads as true.
                        case 32:
                            // starred takes bit 0x10 although it is field 4; the bits follow the
                            // order of the accessor-table names, not field numbers.
                            this.bitField0_ |= 0x00000010;
                            this.starred_ = input.readBool();
                            break;
                        // Tag 40 is field 5; inactive sets bit 0x40.
                        case 40:
                            this.bitField0_ |= 0x00000040;
                            this.inactive_ = input.readBool();
                            break;
                        // Tag 48 is field 6, the verification status as a varint enum number.
                        case 48:
                        {
                            final int rawValue = input.readEnum();
                            // Maps the number to a constant; numbers other than 0, 1 and 2 give
                            // null.
                            final ContactBackup.Contact.VerificationStatus value = ContactBackup.Contact.VerificationStatus.valueOf( rawValue );
                            if( value == null )
                            {
                                // An unknown number, for example 5, is kept as a varint under
                                // field 6 in unknownFields and the presence bit stays clear, so
                                // hasVerificationStatus is false and getVerificationStatus returns
                                // UNVERIFIED.
                                unknownFields.mergeVarintField( 6, rawValue );
                            }
                            else
                            {
                                this.bitField0_ |= 0x00000100;
                                // Stores the raw number rather than the constant; the getter maps
                                // it back.
                                this.verificationStatus_ = rawValue;
                            }
                            break;
                        }
                        // Tag 58 is field 7, length-delimited bytes kept without text decoding,
                        // under bit 0x200.
                        case 58:
                        {
                            this.bitField0_ |= 0x00000200;
                            this.signingKey_ = input.readBytes();
                            break;
                        }
                        // Tag 64 is field 8; blocked uses bit 0x20.
                        case 64:
                            this.bitField0_ |= 0x00000020;
                            this.blocked_ = input.readBool();
                            break;
                        // Tag 74 is field 9; customName uses bit 0x8.
                        case 74:
                        {
                            final ByteString bs = input.readBytes();
                            this.bitField0_ |= 0x00000008;
                            this.customName_ = bs;
                            break;
                        }
                        // Tag 80 is field 10; inNetwork uses bit 0x80.
                        case 80:
                            this.bitField0_ |= 0x00000080;
                            this.inNetwork_ = input.readBool();
                            break;
                        }
                    }
                }
                catch( final InvalidProtocolBufferException e )
                {
                    // Carries the partial Contact so a caller can recover the fields read so far.
                    throw e.setUnfinishedMessage( this );
                }
                catch( final IOException e )
                {
                    throw new InvalidProtocolBufferException( e ).setUnfinishedMessage( this );
                }
                finally
                {
                    // Built on every exit path so the partial message keeps unknown data too.
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                }
            }

            public static final Descriptors.Descriptor getDescriptor()
            {
                return ContactBackupProto.internal_static_ContactBackup_Contact_descriptor;
            }

            @Override
            protected FieldAccessorTable internalGetFieldAccessorTable()
            {
                return ContactBackupProto.internal_static_ContactBackup_Contact_fieldAccessorTable.ensureFieldAccessorsInitialized( ContactBackup.Contact.class,
                                                                                                                                    ContactBackup.Contact.Builder.class );
            }

            @Override
            public Parser<Contact> getParserForType()
            {
                return ContactBackup.Contact.PARSER;
            }

            /**
             * Protobuf enum {@code ContactBackup.Contact.VerificationStatus}
             */
            public enum VerificationStatus implements ProtocolMessageEnum
            {
                /**
                 * <code>UNVERIFIED = 0;</code>
                 */
                UNVERIFIED( 0 ),
                /**
                 * <code>PENDING = 1;</code>
                 */
                PENDING( 1 ),
                /**
                 * <code>VERIFIED = 2;</code>
                 */
                VERIFIED( 2 );

                /**
                 * <code>UNVERIFIED = 0;</code>
                 */
                public static final int                                           UNVERIFIED_VALUE     = 0;
                /**
                 * <code>PENDING = 1;</code>
                 */
                public static final int                                           PENDING_VALUE        = 1;
                /**
                 * <code>VERIFIED = 2;</code>
                 */
                public static final int                                           VERIFIED_VALUE       = 2;

                /**
                 * Returns the wire number passed to the constructor, which setVerificationStatus
                 * stores in the builder.
                 */
                @Override
                public final int getNumber()
                {
                    return this.value;
                }

                /**
                 * @deprecated Use {@link #forNumber(int)} instead.
                 */
                @Deprecated
                public static VerificationStatus valueOf( final int value )
                {
                    // Deprecated alias of forNumber; the parser and the getters still call it, and
                    // it returns null for unknown numbers.
                    return forNumber( value );
                }

                /**
                 * Maps wire numbers to constants: 0 UNVERIFIED, 1 PENDING, 2 VERIFIED; any other
                 * number, negative ones included, gives null.
                 */
                public static VerificationStatus forNumber( final int value )
                {
                    switch( value )
                    {
                    case 0: return UNVERIFIED;
                    case 1: return PENDING;
                    case 2: return VERIFIED;
                    default: return null;
                    }
                }

                public static Internal.EnumLiteMap<VerificationStatus> internalGetValueMap()
                {
                    return internalValueMap;
                }
                /**
                 * Lookup object the protobuf runtime uses to map numbers to constants; it
                 * delegates to forNumber.
                 */
                private static final Internal.EnumLiteMap<VerificationStatus> internalValueMap  =
                    new Internal.EnumLiteMap<VerificationStatus>()
                    {
                        @Override
                        public VerificationStatus findValueByNumber( final int number )
                        {
                            return VerificationStatus.forNumber( number );
                        }
                    };

                @Override
                public final Descriptors.EnumValueDescriptor getValueDescriptor()
                {
                    // Indexes the descriptor's values by ordinal, which relies on the constants
                    // being declared in the same order as the descriptor's values.
                    return getDescriptor().getValues().get( ordinal() );
                }

                @Override
                public final Descriptors.EnumDescriptor getDescriptorForType()
                {
                    return getDescriptor();
                }

                public static final Descriptors.EnumDescriptor getDescriptor()
                {
                    // The enum descriptor is the first enum type nested in the Contact descriptor.
                    return ContactBackup.Contact.getDescriptor().getEnumTypes().get( 0 );
                }

                /**
                 * Cached once because values() returns a new array on every call.
                 */
                private static final VerificationStatus[] VALUES = values();

                public static VerificationStatus valueOf( final Descriptors.EnumValueDescriptor desc )
                {
                    // A descriptor from a different enum type is rejected before indexing.
                    if( desc.getType() != getDescriptor() )
                    {
                        throw new java.lang.IllegalArgumentException( "EnumValueDescriptor is not for this type." );
                    }
                    // Uses the descriptor's index, which matches the ordinal given the declaration
                    // order.
                    return VALUES[desc.getIndex()];
                }

                private final int value;

                private VerificationStatus( final int value )
                {
                    this.value = value;
                }

                // @@protoc_insertion_point(enum_scope:ContactBackup.Contact.VerificationStatus)
            }

            /**
             * Message presence bits: 0x1 idHash, 0x2 id, 0x4 name, 0x8 customName, 0x10 starred,
             * 0x20 blocked, 0x40 inactive, 0x80 inNetwork, 0x100 verificationStatus, 0x200
             * signingKey; the builder uses the same layout.
             */
            private int                      bitField0_;
            // optional string idHash = 1;
            public static final int                      IDHASH_FIELD_NUMBER               = 1;
            /**
             * String or raw UTF-8 ByteString, swapped on demand by the getters; volatile so the
             * cached form is visible across threads.
             */
            private volatile Object                      idHash_;

            @Override
            public boolean hasIdHash()
            {
                return( this.bitField0_ & 0x00000001 ) == 0x00000001;
            }

            @Override
            public String getIdHash()
            {
                final Object ref = this.idHash_;
                if( ref instanceof String )
                {
                    return (String)ref;
                }
                else
                {
                    final ByteString bs = (ByteString)ref;
                    final String s = bs.toStringUtf8();
                    // Caches the decoded text only when the bytes are valid UTF-8; invalid bytes
                    // stay stored so they are re-serialized unchanged.
                    if( bs.isValidUtf8() )
                    {
                        this.idHash_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString getIdHashBytes()
            {
                final Object ref = this.idHash_;
                if( ref instanceof String )
                {
                    // Encodes once and caches the bytes, which writeTo and getSerializedSize then
                    // use without re-encoding.
                    final ByteString b = ByteString.copyFromUtf8( (String)ref );
                    this.idHash_ = b;
                    return b;
                }
                else
                {
                    return (ByteString)ref;
                }
            }

            // optional string id = 2;
            public static final int                      ID_FIELD_NUMBER                   = 2;
            /**
             * Same dual storage as idHash_, under bit 0x2.
             */
            private volatile Object                      id_;

            @Override
            public boolean hasId()
            {
                return( this.bitField0_ & 0x00000002 ) == 0x00000002;
            }

            @Override
            public String getId()
            {
                final Object ref = this.id_;
                if( ref instanceof String )
                {
                    return (String)ref;
                }
                else
                {
                    final ByteString bs = (ByteString)ref;
                    final String s = bs.toStringUtf8();
                    if( bs.isValidUtf8() )
                    {
                        this.id_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString getIdBytes()
            {
                final Object ref = this.id_;
                if( ref instanceof String )
                {
                    // Replaces a cached String with its encoding; either form yields the same
                    // text.
                    final ByteString b = ByteString.copyFromUtf8( (String)ref );
                    this.id_ = b;
                    return b;
                }
                else
                {
                    return (ByteString)ref;
                }
            }

            // optional string name = 3;
            public static final int                      NAME_FIELD_NUMBER                 = 3;
            /**
             * Same dual storage, under bit 0x4.
             */
            private volatile Object                      name_;

            @Override
            public boolean hasName()
            {
                return( this.bitField0_ & 0x00000004 ) == 0x00000004;
            }

            @Override
            public String getName()
            {
                final Object ref = this.name_;
                if( ref instanceof String )
                {
                    return (String)ref;
                }
                else
                {
                    final ByteString bs = (ByteString)ref;
                    final String s = bs.toStringUtf8();
                    if( bs.isValidUtf8() )
                    {
                        this.name_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString getNameBytes()
            {
                final Object ref = this.name_;
                if( ref instanceof String )
                {
                    final ByteString b = ByteString.copyFromUtf8( (String)ref );
                    this.name_ = b;
                    return b;
                }
                else
                {
                    return (ByteString)ref;
                }
            }

            // optional string customName = 9;
            public static final int                      CUSTOMNAME_FIELD_NUMBER           = 9;
            /**
             * customName is field 9 but takes bit 0x8, right after name, following the
             * accessor-table order.
             */
            private volatile Object                      customName_;

            @Override
            public boolean hasCustomName()
            {
                return( this.bitField0_ & 0x00000008 ) == 0x00000008;
            }

            @Override
            public String getCustomName()
            {
                final Object ref = this.customName_;
                if( ref instanceof String )
                {
                    return (String)ref;
                }
                else
                {
                    final ByteString bs = (ByteString)ref;
                    final String s = bs.toStringUtf8();
                    if( bs.isValidUtf8() )
                    {
                        this.customName_ = s;
                    }
                    return s;
                }
            }

            @Override
            public ByteString getCustomNameBytes()
            {
                final Object ref = this.customName_;
                if( ref instanceof String )
                {
                    final ByteString b = ByteString.copyFromUtf8( (String)ref );
                    this.customName_ = b;
                    return b;
                }
                else
                {
                    return (ByteString)ref;
                }
            }

            // optional bool starred = 4 [default = false];
            public static final int                      STARRED_FIELD_NUMBER              = 4;
            /**
             * false when unset; hasStarred tells an explicit false from an absent field.
             */
            private boolean                              starred_;

            @Override
            public boolean hasStarred()
            {
                return( this.bitField0_ & 0x00000010 ) == 0x00000010;
            }

            @Override
            public boolean getStarred()
            {
                return this.starred_;
            }

            // optional bool blocked = 8 [default = false];
            public static final int                      BLOCKED_FIELD_NUMBER              = 8;
            /**
             * blocked is field 8 yet holds bit 0x20, ahead of inactive, field 5, at 0x40.
             */
            private boolean                              blocked_;

            @Override
            public boolean hasBlocked()
            {
                return( this.bitField0_ & 0x00000020 ) == 0x00000020;
            }

            @Override
            public boolean getBlocked()
            {
                return this.blocked_;
            }

            // optional bool inactive = 5 [default = false];
            public static final int                      INACTIVE_FIELD_NUMBER             = 5;
            private boolean                              inactive_;

            @Override
            public boolean hasInactive()
            {
                return( this.bitField0_ & 0x00000040 ) == 0x00000040;
            }

            @Override
            public boolean getInactive()
            {
                return this.inactive_;
            }

            // optional bool inNetwork = 10 [default = false];
            public static final int                      INNETWORK_FIELD_NUMBER            = 10;
            /**
             * inNetwork, field 10, uses bit 0x80.
             */
            private boolean                              inNetwork_;

            @Override
            public boolean hasInNetwork()
            {
                return( this.bitField0_ & 0x00000080 ) == 0x00000080;
            }

            @Override
            public boolean getInNetwork()
            {
                return this.inNetwork_;
            }

            // optional .ContactBackup.Contact.VerificationStatus verificationStatus = 6;
            public static final int                      VERIFICATIONSTATUS_FIELD_NUMBER   = 6;
            /**
             * Holds the raw enum number; the parser stores only numbers 0 to 2 here and sends any
             * other to unknownFields.
             */
            private int                                  verificationStatus_;

            @Override
            public boolean hasVerificationStatus()
            {
                return( this.bitField0_ & 0x00000100 ) == 0x00000100;
            }

            @Override
            public ContactBackup.Contact.VerificationStatus getVerificationStatus()
            {
                // Maps the stored number back to a constant, falling back to UNVERIFIED if no
                // constant matches; when unset this also yields UNVERIFIED, the constant for 0.
                final ContactBackup.Contact.VerificationStatus result = ContactBackup.Contact.VerificationStatus.valueOf( this.verificationStatus_ );
                return result == null ? ContactBackup.Contact.VerificationStatus.UNVERIFIED : result;
            }

            // optional bytes signingKey = 7;
            public static final int                      SIGNINGKEY_FIELD_NUMBER           = 7;
            /**
             * Raw bytes with no text conversion; ByteString.EMPTY until set.
             */
            private ByteString                           signingKey_;

            @Override
            public boolean hasSigningKey()
            {
                return( this.bitField0_ & 0x00000200 ) == 0x00000200;
            }

            @Override
            public ByteString getSigningKey()
            {
                // Returns the stored ByteString itself; ByteString is immutable, so callers cannot
                // change the message through it.
                return this.signingKey_;
            }

            private byte memoizedIsInitialized = -1;

            @Override
            public final boolean isInitialized()
            {
                final byte isInitialized = this.memoizedIsInitialized;
                if( isInitialized == 1 )
                    return true;
                if( isInitialized == 0 )
                    return false;

                // No required fields, so the check always ends as true.
                this.memoizedIsInitialized = 1;
                return true;
            }

            /**
             * Writes present fields in ascending field number 1 to 10, which is not the bit order:
             * bit 0x10 (field 4) comes before 0x40 (field 5), then 0x100 and 0x200, and only then
             * 0x20 (field 8), 0x8 (field 9) and 0x80 (field 10).
             */
            @Override
            public void writeTo( final com.google.protobuf.CodedOutputStream output ) throws IOException
            {
                if( ( this.bitField0_ & 0x00000001 ) == 0x00000001 )
                {
                    GeneratedMessageV3.writeString( output, 1, this.idHash_ );
                }
                if( ( this.bitField0_ & 0x00000002 ) == 0x00000002 )
                {
                    GeneratedMessageV3.writeString( output, 2, this.id_ );
                }
                if( ( this.bitField0_ & 0x00000004 ) == 0x00000004 )
                {
                    GeneratedMessageV3.writeString( output, 3, this.name_ );
                }
                if( ( this.bitField0_ & 0x00000010 ) == 0x00000010 )
                {
                    output.writeBool( 4, this.starred_ );
                }
                if( ( this.bitField0_ & 0x00000040 ) == 0x00000040 )
                {
                    output.writeBool( 5, this.inactive_ );
                }
                if( ( this.bitField0_ & 0x00000100 ) == 0x00000100 )
                {
                    // Writes the raw number; unknown numbers read by the parser are re-emitted
                    // from unknownFields instead.
                    output.writeEnum( 6, this.verificationStatus_ );
                }
                if( ( this.bitField0_ & 0x00000200 ) == 0x00000200 )
                {
                    // Tag, length prefix, then the bytes unchanged.
                    output.writeBytes( 7, this.signingKey_ );
                }
                if( ( this.bitField0_ & 0x00000020 ) == 0x00000020 )
                {
                    output.writeBool( 8, this.blocked_ );
                }
                if( ( this.bitField0_ & 0x00000008 ) == 0x00000008 )
                {
                    GeneratedMessageV3.writeString( output, 9, this.customName_ );
                }
                if( ( this.bitField0_ & 0x00000080 ) == 0x00000080 )
                {
                    output.writeBool( 10, this.inNetwork_ );
                }
                // Unknown fields, including an unrecognized verificationStatus number, are written
                // after field 10.
                this.unknownFields.writeTo( output );
            }

            /**
             * Same presence tests as writeTo, summed once and cached; a contact with only starred
             * set costs 2 bytes.
             */
            @Override
            public int getSerializedSize()
            {
                final int memoSize = this.memoizedSize;
                if( memoSize != -1 )
                    return memoSize;

                int size = 0;
                if( ( this.bitField0_ & 0x00000001 ) == 0x00000001 )
                {
                    size += GeneratedMessageV3.computeStringSize( 1, this.idHash_ );
                }
                if( ( this.bitField0_ & 0x00000002 ) == 0x00000002 )
                {
                    size += GeneratedMessageV3.computeStringSize( 2, this.id_ );
                }
                if( ( this.bitField0_ & 0x00000004 ) == 0x00000004 )
                {
                    size += GeneratedMessageV3.computeStringSize( 3, this.name_ );
                }
                if( ( this.bitField0_ & 0x00000010 ) == 0x00000010 )
                {
                    // One tag byte plus one value byte: 2 bytes per present bool.
                    size += CodedOutputStream.computeBoolSize( 4, this.starred_ );
                }
                if( ( this.bitField0_ & 0x00000040 ) == 0x00000040 )
                {
                    size += CodedOutputStream.computeBoolSize( 5, this.inactive_ );
                }
                if( ( this.bitField0_ & 0x00000100 ) == 0x00000100 )
                {
                    // Enum numbers 0 to 2 take one value byte, so 2 bytes with the tag.
                    size += CodedOutputStream.computeEnumSize( 6, this.verificationStatus_ );
                }
                if( ( this.bitField0_ & 0x00000200 ) == 0x00000200 )
                {
                    // For a 32-byte key: 1 tag byte, 1 length byte and 32 data bytes, 34 in total.
                    size += CodedOutputStream.computeBytesSize( 7, this.signingKey_ );
                }
                if( ( this.bitField0_ & 0x00000020 ) == 0x00000020 )
                {
                    size += CodedOutputStream.computeBoolSize( 8, this.blocked_ );
                }
                if( ( this.bitField0_ & 0x00000008 ) == 0x00000008 )
                {
                    size += GeneratedMessageV3.computeStringSize( 9, this.customName_ );
                }
                if( ( this.bitField0_ & 0x00000080 ) == 0x00000080 )
                {
                    size += CodedOutputStream.computeBoolSize( 10, this.inNetwork_ );
                }
                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }

            /**
             * Presence and value compared per field in a fixed order, then unknown fields; a field
             * unset in one message and set to its default in the other makes them unequal.
             */
            @Override
            public boolean equals( final Object obj )
            {
                if( obj == this )
                {
                    return true;
                }
                if( !( obj instanceof ContactBackup.Contact ) )
                {
                    // Other types, null included, go to the base comparison.
                    return super.equals( obj );
                }
                final ContactBackup.Contact other = (ContactBackup.Contact)obj;

                boolean result = true;
                result = result && ( hasIdHash() == other.hasIdHash() );
                if( hasIdHash() )
                {
                    result = result && getIdHash().equals( other.getIdHash() );
                }
                result = result && ( hasId() == other.hasId() );
                if( hasId() )
                {
                    result = result && getId().equals( other.getId() );
                }
                result = result && ( hasName() == other.hasName() );
                if( hasName() )
                {
                    result = result && getName().equals( other.getName() );
                }
                result = result && ( hasCustomName() == other.hasCustomName() );
                if( hasCustomName() )
                {
                    result = result && getCustomName().equals( other.getCustomName() );
                }
                result = result && ( hasStarred() == other.hasStarred() );
                if( hasStarred() )
                {
                    result = result && ( getStarred() == other.getStarred() );
                }
                result = result && ( hasBlocked() == other.hasBlocked() );
                if( hasBlocked() )
                {
                    result = result && ( getBlocked() == other.getBlocked() );
                }
                result = result && ( hasInactive() == other.hasInactive() );
                if( hasInactive() )
                {
                    result = result && ( getInactive() == other.getInactive() );
                }
                result = result && ( hasInNetwork() == other.hasInNetwork() );
                if( hasInNetwork() )
                {
                    result = result && ( getInNetwork() == other.getInNetwork() );
                }
                result = result && ( hasVerificationStatus() == other.hasVerificationStatus() );
                if( hasVerificationStatus() )
                {
                    // Compares raw numbers directly rather than the mapped constants.
                    result = result && ( this.verificationStatus_ == other.verificationStatus_ );
                }
                result = result && ( hasSigningKey() == other.hasSigningKey() );
                if( hasSigningKey() )
                {
                    // ByteString equality compares content, not identity.
                    result = result && getSigningKey().equals( other.getSigningKey() );
                }
                result = result && this.unknownFields.equals( other.unknownFields );
                return result;
            }

            /**
             * Each present field mixes in its field number with factor 37 and then its value hash
             * with factor 53; the field number, not the bit, is used, so customName mixes in 9.
             */
            @Override
            public int hashCode()
            {
                if( memoizedHashCode != 0 )
                {
                    return memoizedHashCode;
                }
                int hash = 41;
                hash = ( 19 * hash ) + getDescriptor().hashCode();
                if( hasIdHash() )
                {
                    hash = ( 37 * hash ) + 1;
                    hash = ( 53 * hash ) + getIdHash().hashCode();
                }
                if( hasId() )
                {
                    hash = ( 37 * hash ) + 2;
                    hash = ( 53 * hash ) + getId().hashCode();
                }
                if( hasName() )
                {
                    hash = ( 37 * hash ) + 3;
                    hash = ( 53 * hash ) + getName().hashCode();
                }
                if( hasCustomName() )
                {
                    hash = ( 37 * hash ) + 9;
                    hash = ( 53 * hash ) + getCustomName().hashCode();
                }
                if( hasStarred() )
                {
                    hash = ( 37 * hash ) + 4;
                    // hashBoolean maps true and false to two fixed ints, so a present false still
                    // changes the hash.
                    hash = ( 53 * hash ) + Internal.hashBoolean( getStarred() );
                }
                if( hasBlocked() )
                {
                    hash = ( 37 * hash ) + 8;
                    hash = ( 53 * hash ) + Internal.hashBoolean( getBlocked() );
                }
                if( hasInactive() )
                {
                    hash = ( 37 * hash ) + 5;
                    hash = ( 53 * hash ) + Internal.hashBoolean( getInactive() );
                }
                if( hasInNetwork() )
                {
                    hash = ( 37 * hash ) + 10;
                    hash = ( 53 * hash ) + Internal.hashBoolean( getInNetwork() );
                }
                if( hasVerificationStatus() )
                {
                    hash = ( 37 * hash ) + 6;
                    // Adds the raw number; VERIFIED contributes 2.
                    hash = ( 53 * hash ) + this.verificationStatus_;
                }
                if( hasSigningKey() )
                {
                    hash = ( 37 * hash ) + 7;
                    hash = ( 53 * hash ) + getSigningKey().hashCode();
                }
                hash = ( 29 * hash ) + this.unknownFields.hashCode();
                memoizedHashCode = hash;
                return hash;
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final ByteBuffer data ) throws InvalidProtocolBufferException
            {
                // Parses a Contact on its own, without an enclosing ContactBackup.
                return PARSER.parseFrom( data );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final ByteBuffer data,
                                                           final ExtensionRegistryLite extensionRegistry )
                    throws InvalidProtocolBufferException
            {
                return PARSER.parseFrom( data, extensionRegistry );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final ByteString data ) throws InvalidProtocolBufferException
            {
                return PARSER.parseFrom( data );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final ByteString data,
                                                           final com.google.protobuf.ExtensionRegistryLite extensionRegistry )
                    throws InvalidProtocolBufferException
            {
                return PARSER.parseFrom( data, extensionRegistry );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final byte[] data ) throws InvalidProtocolBufferException
            {
                return PARSER.parseFrom( data );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final byte[] data,
                                                           final ExtensionRegistryLite extensionRegistry ) throws InvalidProtocolBufferException
            {
                return PARSER.parseFrom( data, extensionRegistry );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final InputStream input ) throws IOException
            {
                // Stream failures surface as plain IOException, as in the outer message.
                return GeneratedMessageV3.parseWithIOException( PARSER, input );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final InputStream input,
                                                           final ExtensionRegistryLite extensionRegistry ) throws IOException
            {
                return GeneratedMessageV3.parseWithIOException( PARSER, input, extensionRegistry );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseDelimitedFrom( final InputStream input ) throws IOException
            {
                // Length-prefixed form; returns null when the stream ends before any prefix byte.
                return GeneratedMessageV3.parseDelimitedWithIOException( PARSER, input );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseDelimitedFrom( final InputStream input,
                                                                    final ExtensionRegistryLite extensionRegistry ) throws IOException
            {
                return GeneratedMessageV3.parseDelimitedWithIOException( PARSER, input, extensionRegistry );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final com.google.protobuf.CodedInputStream input ) throws IOException
            {
                return GeneratedMessageV3.parseWithIOException( PARSER, input );
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact parseFrom( final com.google.protobuf.CodedInputStream input,
                                                           final ExtensionRegistryLite extensionRegistry ) throws IOException
            {
                return GeneratedMessageV3.parseWithIOException( PARSER, input, extensionRegistry );
            }

            @Override
            public ContactBackup.Contact.Builder newBuilderForType()
            {
                return newBuilder();
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact.Builder newBuilder()
            {
                return DEFAULT_INSTANCE.toBuilder();
            }

            @SuppressWarnings( "javadoc" )
            public static ContactBackup.Contact.Builder newBuilder( final ContactBackup.Contact prototype )
            {
                // Starts empty and merges the prototype's present fields and unknown fields.
                return DEFAULT_INSTANCE.toBuilder().mergeFrom( prototype );
            }

            @Override
            public ContactBackup.Contact.Builder toBuilder()
            {
                // The default instance needs no merge, so a fresh builder is returned directly.
                return this == DEFAULT_INSTANCE ? new ContactBackup.Contact.Builder() : new ContactBackup.Contact.Builder().mergeFrom( this );
            }

            @Override
            protected ContactBackup.Contact.Builder newBuilderForType( final GeneratedMessageV3.BuilderParent parent )
            {
                // Parented builder, as created when a Contact is edited through
                // ContactBackup.Builder's field builder, so its changes mark the outer builder as
                // changed.
                final ContactBackup.Contact.Builder builder = new ContactBackup.Contact.Builder( parent );
                return builder;
            }

            /**
             * Protobuf type {@code ContactBackup.Contact}
             */
            public static final class Builder extends GeneratedMessageV3.Builder<ContactBackup.Contact.Builder> implements
                    ContactOrBuilder
            {
                public static final Descriptors.Descriptor getDescriptor()
                {
                    return ContactBackupProto.internal_static_ContactBackup_Contact_descriptor;
                }

                @Override
                protected FieldAccessorTable internalGetFieldAccessorTable()
                {
                    return ContactBackupProto.internal_static_ContactBackup_Contact_fieldAccessorTable.ensureFieldAccessorsInitialized( ContactBackup.Contact.class,
                                                                                                                                        ContactBackup.Contact.Builder.class );
                }

                // Construct using com.selrofen.proto.ContactBackupProto.ContactBackup.Contact.newBuilder()
                private Builder()
                {
                    maybeForceBuilderInitialization();
                }

                private Builder( final GeneratedMessageV3.BuilderParent parent )
                {
                    // Changes made here are reported to the parent through onChanged.
                    super( parent );
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization()
                {
                    // Contact has no message-typed fields, so there is nothing to create even when
                    // the flag is set.
                    if( GeneratedMessageV3.alwaysUseFieldBuilders )
                    {
                    }
                }

                /**
                 * Resets all ten fields to their defaults and clears their presence bits; the base
                 * class clears unknown fields.
                 */
                @Override
                public ContactBackup.Contact.Builder clear()
                {
                    super.clear();
                    this.idHash_ = "";
                    this.bitField0_ = ( this.bitField0_ & ~0x00000001 );
                    this.id_ = "";
                    this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                    this.name_ = "";
                    this.bitField0_ = ( this.bitField0_ & ~0x00000004 );
                    this.customName_ = "";
                    this.bitField0_ = ( this.bitField0_ & ~0x00000008 );
                    this.starred_ = false;
                    this.bitField0_ = ( this.bitField0_ & ~0x00000010 );
                    this.blocked_ = false;
                    this.bitField0_ = ( this.bitField0_ & ~0x00000020 );
                    this.inactive_ = false;
                    this.bitField0_ = ( this.bitField0_ & ~0x00000040 );
                    this.inNetwork_ = false;
                    this.bitField0_ = ( this.bitField0_ & ~0x00000080 );
                    this.verificationStatus_ = 0;
                    this.bitField0_ = ( this.bitField0_ & ~0x00000100 );
                    this.signingKey_ = ByteString.EMPTY;
                    this.bitField0_ = ( this.bitField0_ & ~0x00000200 );
                    return this;
                }

                @Override
                public Descriptors.Descriptor getDescriptorForType()
                {
                    return ContactBackupProto.internal_static_ContactBackup_Contact_descriptor;
                }

                @Override
                public ContactBackup.Contact getDefaultInstanceForType()
                {
                    return ContactBackup.Contact.getDefaultInstance();
                }

                @Override
                public ContactBackup.Contact build()
                {
                    // With no required fields, build never throws from this check.
                    final ContactBackup.Contact result = buildPartial();
                    if( !result.isInitialized() )
                    {
                        throw newUninitializedMessageException( result );
                    }
                    return result;
                }

                /**
                 * Copies all fields and maps the presence bits one-to-one, since builder and
                 * message share the same layout.
                 */
                @Override
                public ContactBackup.Contact buildPartial()
                {
                    final ContactBackup.Contact result = new ContactBackup.Contact( this );
                    // Each bit test below copies the same mask, for example builder bit 0x100
                    // becomes message bit 0x100.
                    int from_bitField0_ = this.bitField0_;
                    int to_bitField0_ = 0;
                    if( ( from_bitField0_ & 0x00000001 ) == 0x00000001 )
                    {
                        to_bitField0_ |= 0x00000001;
                    }
                    result.idHash_ = this.idHash_;
                    if( ( from_bitField0_ & 0x00000002 ) == 0x00000002 )
                    {
                        to_bitField0_ |= 0x00000002;
                    }
                    result.id_ = this.id_;
                    if( ( from_bitField0_ & 0x00000004 ) == 0x00000004 )
                    {
                        to_bitField0_ |= 0x00000004;
                    }
                    result.name_ = this.name_;
                    if( ( from_bitField0_ & 0x00000008 ) == 0x00000008 )
                    {
                        to_bitField0_ |= 0x00000008;
                    }
                    result.customName_ = this.customName_;
                    if( ( from_bitField0_ & 0x00000010 ) == 0x00000010 )
                    {
                        to_bitField0_ |= 0x00000010;
                    }
                    result.starred_ = this.starred_;
                    if( ( from_bitField0_ & 0x00000020 ) == 0x00000020 )
                    {
                        to_bitField0_ |= 0x00000020;
                    }
                    result.blocked_ = this.blocked_;
                    if( ( from_bitField0_ & 0x00000040 ) == 0x00000040 )
                    {
                        to_bitField0_ |= 0x00000040;
                    }
                    result.inactive_ = this.inactive_;
                    if( ( from_bitField0_ & 0x00000080 ) == 0x00000080 )
                    {
                        to_bitField0_ |= 0x00000080;
                    }
                    result.inNetwork_ = this.inNetwork_;
                    if( ( from_bitField0_ & 0x00000100 ) == 0x00000100 )
                    {
                        to_bitField0_ |= 0x00000100;
                    }
                    result.verificationStatus_ = this.verificationStatus_;
                    if( ( from_bitField0_ & 0x00000200 ) == 0x00000200 )
                    {
                        to_bitField0_ |= 0x00000200;
                    }
                    result.signingKey_ = this.signingKey_;
                    result.bitField0_ = to_bitField0_;
                    // Marks the builder clean so its next change notifies a parent again.
                    onBuilt();
                    return result;
                }

                @Override
                public ContactBackup.Contact.Builder clone()
                {
                    // The base class builds a partial message and merges it into a fresh builder.
                    return (ContactBackup.Contact.Builder)super.clone();
                }

                @Override
                public ContactBackup.Contact.Builder setField( final Descriptors.FieldDescriptor field, final Object value )
                {
                    // This and the following reflective overrides only narrow the return type.
                    return (ContactBackup.Contact.Builder)super.setField( field, value );
                }

                @Override
                public ContactBackup.Contact.Builder clearField( final Descriptors.FieldDescriptor field )
                {
                    return (ContactBackup.Contact.Builder)super.clearField( field );
                }

                @Override
                public ContactBackup.Contact.Builder clearOneof( final Descriptors.OneofDescriptor oneof )
                {
                    return (ContactBackup.Contact.Builder)super.clearOneof( oneof );
                }

                @Override
                public ContactBackup.Contact.Builder setRepeatedField( final Descriptors.FieldDescriptor field, final int index, final Object value )
                {
                    return (ContactBackup.Contact.Builder)super.setRepeatedField( field, index, value );
                }

                @Override
                public ContactBackup.Contact.Builder addRepeatedField( final Descriptors.FieldDescriptor field, final Object value )
                {
                    return (ContactBackup.Contact.Builder)super.addRepeatedField( field, value );
                }

                @Override
                public ContactBackup.Contact.Builder mergeFrom( final Message other )
                {
                    // Typed merge when possible; other messages use the reflective merge, which
                    // needs the same descriptor.
                    if( other instanceof ContactBackup.Contact )
                    {
                        return mergeFrom( (ContactBackup.Contact)other );
                    }
                    else
                    {
                        super.mergeFrom( other );
                        return this;
                    }
                }

                /**
                 * Overwrites each field present in other and leaves the rest; strings are copied
                 * in their stored form, flags, status and bytes through the setters.
                 */
                public ContactBackup.Contact.Builder mergeFrom( final ContactBackup.Contact other )
                {
                    // Returns immediately for the shared default instance, compared by identity.
                    if( other == ContactBackup.Contact.getDefaultInstance() )
                        return this;
                    if( other.hasIdHash() )
                    {
                        this.bitField0_ |= 0x00000001;
                        // Takes other's String or ByteString directly; no decode happens during
                        // the merge.
                        this.idHash_ = other.idHash_;
                        onChanged();
                    }
                    if( other.hasId() )
                    {
                        this.bitField0_ |= 0x00000002;
                        this.id_ = other.id_;
                        onChanged();
                    }
                    if( other.hasName() )
                    {
                        this.bitField0_ |= 0x00000004;
                        this.name_ = other.name_;
                        onChanged();
                    }
                    if( other.hasCustomName() )
                    {
                        this.bitField0_ |= 0x00000008;
                        this.customName_ = other.customName_;
                        onChanged();
                    }
                    if( other.hasStarred() )
                    {
                        // setStarred sets bit 0x10 and notifies the change; a present false
                        // overwrites a true here.
                        setStarred( other.getStarred() );
                    }
                    if( other.hasBlocked() )
                    {
                        setBlocked( other.getBlocked() );
                    }
                    if( other.hasInactive() )
                    {
                        setInactive( other.getInactive() );
                    }
                    if( other.hasInNetwork() )
                    {
                        setInNetwork( other.getInNetwork() );
                    }
                    if( other.hasVerificationStatus() )
                    {
                        // Passes the mapped constant, which setVerificationStatus turns back into
                        // its number.
                        setVerificationStatus( other.getVerificationStatus() );
                    }
                    if( other.hasSigningKey() )
                    {
                        setSigningKey( other.getSigningKey() );
                    }
                    // Unknown fields from other, such as an unrecognized status number, are merged
                    // in.
                    this.mergeUnknownFields( other.unknownFields );
                    onChanged();
                    return this;
                }

                @Override
                public final boolean isInitialized()
                {
                    return true;
                }

                /**
                 * Stream merge: the partial result of a failed parse is merged before the
                 * exception propagates.
                 */
                @Override
                public ContactBackup.Contact.Builder mergeFrom( final com.google.protobuf.CodedInputStream input,
                                                                final com.google.protobuf.ExtensionRegistryLite extensionRegistry ) throws IOException
                {
                    ContactBackup.Contact parsedMessage = null;
                    try
                    {
                        parsedMessage = ContactBackup.Contact.PARSER.parsePartialFrom( input, extensionRegistry );
                    }
                    catch( final InvalidProtocolBufferException e )
                    {
                        // Recovers the fields parsed before the failure for the finally block to
                        // merge.
                        parsedMessage = (ContactBackup.Contact)e.getUnfinishedMessage();
                        throw e.unwrapIOException();
                    }
                    finally
                    {
                        if( parsedMessage != null )
                        {
                            mergeFrom( parsedMessage );
                        }
                    }
                    return this;
                }

                /**
                 * Builder presence bits, identical to the message layout.
                 */
                private int     bitField0_;
                // optional string idHash = 1;
                private Object  idHash_ = "";

                @Override
                public boolean hasIdHash()
                {
                    return( this.bitField0_ & 0x00000001 ) == 0x00000001;
                }

                @Override
                public String getIdHash()
                {
                    final Object ref = this.idHash_;
                    if( !( ref instanceof String ) )
                    {
                        final ByteString bs = (ByteString)ref;
                        final String s = bs.toStringUtf8();
                        // Only valid UTF-8 replaces the stored bytes with the decoded String.
                        if( bs.isValidUtf8() )
                        {
                            this.idHash_ = s;
                        }
                        return s;
                    }
                    else
                    {
                        return (String)ref;
                    }
                }

                @Override
                public ByteString getIdHashBytes()
                {
                    final Object ref = this.idHash_;
                    if( ref instanceof String )
                    {
                        final ByteString b = ByteString.copyFromUtf8( (String)ref );
                        this.idHash_ = b;
                        return b;
                    }
                    else
                    {
                        return (ByteString)ref;
                    }
                }

                /**
                 * Stores the String as given after a null check, under bit 0x1.
                 */
                public ContactBackup.Contact.Builder setIdHash( final String value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000001;
                    this.idHash_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearIdHash()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000001 );
                    // Restores the empty string from the default instance.
                    this.idHash_ = getDefaultInstance().getIdHash();
                    onChanged();
                    return this;
                }

                /**
                 * Stores bytes without validating UTF-8.
                 */
                public ContactBackup.Contact.Builder setIdHashBytes( final ByteString value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000001;
                    this.idHash_ = value;
                    onChanged();
                    return this;
                }

                // optional string id = 2;
                private Object id_ = "";

                @Override
                public boolean hasId()
                {
                    return( this.bitField0_ & 0x00000002 ) == 0x00000002;
                }

                @Override
                public String getId()
                {
                    final Object ref = this.id_;
                    if( !( ref instanceof String ) )
                    {
                        final ByteString bs = (ByteString)ref;
                        final String s = bs.toStringUtf8();
                        if( bs.isValidUtf8() )
                        {
                            this.id_ = s;
                        }
                        return s;
                    }
                    else
                    {
                        return (String)ref;
                    }
                }

                @Override
                public ByteString getIdBytes()
                {
                    final Object ref = this.id_;
                    if( ref instanceof String )
                    {
                        final ByteString b = ByteString.copyFromUtf8( (String)ref );
                        this.id_ = b;
                        return b;
                    }
                    else
                    {
                        return (ByteString)ref;
                    }
                }

                /**
                 * Same rules as setIdHash, under bit 0x2.
                 */
                public ContactBackup.Contact.Builder setId( final String value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000002;
                    this.id_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearId()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000002 );
                    this.id_ = getDefaultInstance().getId();
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder setIdBytes( final ByteString value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000002;
                    this.id_ = value;
                    onChanged();
                    return this;
                }

                // optional string name = 3;
                private Object name_ = "";

                @Override
                public boolean hasName()
                {
                    return( this.bitField0_ & 0x00000004 ) == 0x00000004;
                }

                @Override
                public String getName()
                {
                    final Object ref = this.name_;
                    if( !( ref instanceof String ) )
                    {
                        final ByteString bs = (ByteString)ref;
                        final String s = bs.toStringUtf8();
                        if( bs.isValidUtf8() )
                        {
                            this.name_ = s;
                        }
                        return s;
                    }
                    else
                    {
                        return (String)ref;
                    }
                }

                @Override
                public ByteString getNameBytes()
                {
                    final Object ref = this.name_;
                    if( ref instanceof String )
                    {
                        final ByteString b = ByteString.copyFromUtf8( (String)ref );
                        this.name_ = b;
                        return b;
                    }
                    else
                    {
                        return (ByteString)ref;
                    }
                }

                /**
                 * Sets field 3; a null value throws before any state changes.
                 */
                public ContactBackup.Contact.Builder setName( final String value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000004;
                    this.name_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearName()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000004 );
                    this.name_ = getDefaultInstance().getName();
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder setNameBytes( final ByteString value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000004;
                    this.name_ = value;
                    onChanged();
                    return this;
                }

                // optional string customName = 9;
                private Object customName_ = "";

                @Override
                public boolean hasCustomName()
                {
                    return( this.bitField0_ & 0x00000008 ) == 0x00000008;
                }

                @Override
                public String getCustomName()
                {
                    final Object ref = this.customName_;
                    if( !( ref instanceof String ) )
                    {
                        final ByteString bs = (ByteString)ref;
                        final String s = bs.toStringUtf8();
                        if( bs.isValidUtf8() )
                        {
                            this.customName_ = s;
                        }
                        return s;
                    }
                    else
                    {
                        return (String)ref;
                    }
                }

                @Override
                public ByteString getCustomNameBytes()
                {
                    final Object ref = this.customName_;
                    if( ref instanceof String )
                    {
                        final ByteString b = ByteString.copyFromUtf8( (String)ref );
                        this.customName_ = b;
                        return b;
                    }
                    else
                    {
                        return (ByteString)ref;
                    }
                }

                /**
                 * Sets field 9 under bit 0x8.
                 */
                public ContactBackup.Contact.Builder setCustomName( final String value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000008;
                    this.customName_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearCustomName()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000008 );
                    this.customName_ = getDefaultInstance().getCustomName();
                    onChanged();
                    return this;
                }

                /**
                 * Bytes form of field 9, stored unvalidated.
                 */
                public ContactBackup.Contact.Builder setCustomNameBytes( final ByteString value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000008;
                    this.customName_ = value;
                    onChanged();
                    return this;
                }

                // optional bool starred = 4 [default = false];
                private boolean starred_;

                @Override
                public boolean hasStarred()
                {
                    return( this.bitField0_ & 0x00000010 ) == 0x00000010;
                }

                @Override
                public boolean getStarred()
                {
                    return this.starred_;
                }

                /**
                 * Marks starred present even when value is false, so writeTo emits an explicit
                 * false.
                 */
                public ContactBackup.Contact.Builder setStarred( final boolean value )
                {
                    this.bitField0_ |= 0x00000010;
                    this.starred_ = value;
                    onChanged();
                    return this;
                }

                /**
                 * Clears bit 0x10 so the field is omitted, not written as false.
                 */
                public ContactBackup.Contact.Builder clearStarred()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000010 );
                    this.starred_ = false;
                    onChanged();
                    return this;
                }

                // optional bool blocked = 8 [default = false];
                private boolean blocked_;

                @Override
                public boolean hasBlocked()
                {
                    return( this.bitField0_ & 0x00000020 ) == 0x00000020;
                }

                @Override
                public boolean getBlocked()
                {
                    return this.blocked_;
                }

                /**
                 * Bit 0x20; as with setStarred, an explicit false counts as present.
                 */
                public ContactBackup.Contact.Builder setBlocked( final boolean value )
                {
                    this.bitField0_ |= 0x00000020;
                    this.blocked_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearBlocked()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000020 );
                    this.blocked_ = false;
                    onChanged();
                    return this;
                }

                // optional bool inactive = 5 [default = false];
                private boolean inactive_;

                @Override
                public boolean hasInactive()
                {
                    return( this.bitField0_ & 0x00000040 ) == 0x00000040;
                }

                @Override
                public boolean getInactive()
                {
                    return this.inactive_;
                }

                public ContactBackup.Contact.Builder setInactive( final boolean value )
                {
                    this.bitField0_ |= 0x00000040;
                    this.inactive_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearInactive()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000040 );
                    this.inactive_ = false;
                    onChanged();
                    return this;
                }

                // optional bool inNetwork = 10 [default = false];
                private boolean inNetwork_;

                @Override
                public boolean hasInNetwork()
                {
                    return( this.bitField0_ & 0x00000080 ) == 0x00000080;
                }

                @Override
                public boolean getInNetwork()
                {
                    return this.inNetwork_;
                }

                public ContactBackup.Contact.Builder setInNetwork( final boolean value )
                {
                    this.bitField0_ |= 0x00000080;
                    this.inNetwork_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearInNetwork()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000080 );
                    this.inNetwork_ = false;
                    onChanged();
                    return this;
                }

                // optional .ContactBackup.Contact.VerificationStatus verificationStatus = 6;
                private int verificationStatus_ = 0;

                @Override
                public boolean hasVerificationStatus()
                {
                    return( this.bitField0_ & 0x00000100 ) == 0x00000100;
                }

                @Override
                public ContactBackup.Contact.VerificationStatus getVerificationStatus()
                {
                    // Same fallback to UNVERIFIED as the message getter.
                    final ContactBackup.Contact.VerificationStatus result = ContactBackup.Contact.VerificationStatus.valueOf( this.verificationStatus_ );
                    return result == null ? ContactBackup.Contact.VerificationStatus.UNVERIFIED : result;
                }

                /**
                 * Stores the constant's number, so this method only ever sets 0, 1 or 2.
                 */
                public ContactBackup.Contact.Builder setVerificationStatus( final ContactBackup.Contact.VerificationStatus value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000100;
                    this.verificationStatus_ = value.getNumber();
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearVerificationStatus()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000100 );
                    // Resets to 0, the number of UNVERIFIED, after clearing bit 0x100.
                    this.verificationStatus_ = 0;
                    onChanged();
                    return this;
                }

                // optional bytes signingKey = 7;
                private ByteString signingKey_ = ByteString.EMPTY;

                @Override
                public boolean hasSigningKey()
                {
                    return( this.bitField0_ & 0x00000200 ) == 0x00000200;
                }

                @Override
                public ByteString getSigningKey()
                {
                    return this.signingKey_;
                }

                /**
                 * Stores the ByteString reference as given; ByteString is immutable.
                 */
                public ContactBackup.Contact.Builder setSigningKey( final ByteString value )
                {
                    if( value == null )
                    {
                        throw new NullPointerException();
                    }
                    this.bitField0_ |= 0x00000200;
                    this.signingKey_ = value;
                    onChanged();
                    return this;
                }

                public ContactBackup.Contact.Builder clearSigningKey()
                {
                    this.bitField0_ = ( this.bitField0_ & ~0x00000200 );
                    // Restores ByteString.EMPTY, the default instance's value.
                    this.signingKey_ = getDefaultInstance().getSigningKey();
                    onChanged();
                    return this;
                }

                @Override
                public final ContactBackup.Contact.Builder setUnknownFields( final UnknownFieldSet unknownFields )
                {
                    return super.setUnknownFields( unknownFields );
                }

                @Override
                public final ContactBackup.Contact.Builder mergeUnknownFields( final UnknownFieldSet unknownFields )
                {
                    return super.mergeUnknownFields( unknownFields );
                }
            }

            // @@protoc_insertion_point(class_scope:ContactBackup.Contact)
            private static final ContactBackup.Contact                                     DEFAULT_INSTANCE;
            static
            {
                // Created with the default constructor, so every field holds its default and no
                // presence bit is set.
                DEFAULT_INSTANCE = new ContactBackup.Contact();
            }

            /**
             * Shared by newBuilder, getDefaultInstanceForType and the identity checks in the merge
             * methods.
             */
            public static ContactBackup.Contact getDefaultInstance()
            {
                return DEFAULT_INSTANCE;
            }

            /**
             * Marked deprecated as a public field in favour of parser(), but the static parse
             * methods use it directly.
             */
            @Deprecated
            public static final Parser<Contact>                              PARSER                                   = new AbstractParser<Contact>()
                                                                                                                      {
                                                                                                                          @Override
                                                                                                                          public ContactBackup.Contact parsePartialFrom( final com.google.protobuf.CodedInputStream input,
                                                                                                                                                                         final ExtensionRegistryLite extensionRegistry )
                                                                                                                              throws InvalidProtocolBufferException
                                                                                                                          {
                                                                                                                              // Every parse goes through the parsing constructor;
                                                                                                                              // PARSER.parseFrom then checks isInitialized, which
                                                                                                                              // always passes here.
                                                                                                                              return new Contact( input,
                                                                                                                                                  extensionRegistry );
                                                                                                                          }
                                                                                                                      };

            public static Parser<Contact> parser()
            {
                return PARSER;
            }

            @Override
            public Contact getDefaultInstanceForType()
            {
                return DEFAULT_INSTANCE;
            }
        }

        /**
         * Read interface for Contact and Contact.Builder; for each field a has-method reports
         * presence and the getter returns the default when it is absent.
         */
        public interface ContactOrBuilder extends MessageOrBuilder
        {
            // optional string idHash = 1;
            boolean hasIdHash();

            /**
             * Returns "" when idHash is unset.
             */
            String getIdHash();

            ByteString getIdHashBytes();

            // optional string id = 2;
            boolean hasId();

            String getId();

            ByteString getIdBytes();

            // optional string name = 3;
            boolean hasName();

            String getName();

            ByteString getNameBytes();

            // optional string customName = 9;
            boolean hasCustomName();

            String getCustomName();

            ByteString getCustomNameBytes();

            // optional bool starred = 4 [default = false];
            boolean hasStarred();

            /**
             * false for both unset and explicit false; hasStarred separates them.
             */
            boolean getStarred();

            // optional bool blocked = 8 [default = false];
            boolean hasBlocked();

            boolean getBlocked();

            // optional bool inactive = 5 [default = false];
            boolean hasInactive();

            boolean getInactive();

            // optional bool inNetwork = 10 [default = false];
            boolean hasInNetwork();

            boolean getInNetwork();

            // optional .ContactBackup.Contact.VerificationStatus verificationStatus = 6;
            boolean hasVerificationStatus();

            /**
             * Never null: an unset or unmatched number reads as UNVERIFIED.
             */
            ContactBackup.Contact.VerificationStatus getVerificationStatus();

            // optional bytes signingKey = 7;
            boolean hasSigningKey();

            /**
             * ByteString.EMPTY when unset.
             */
            ByteString getSigningKey();
        }

        // @@protoc_insertion_point(class_scope:ContactBackup)
        private static final ContactBackup                                             DEFAULT_INSTANCE;
        static
        {
            // Built when ContactBackup is initialized; it has an empty contact list, no presence
            // bits and no unknown fields.
            DEFAULT_INSTANCE = new ContactBackup();
        }

        public static ContactBackup getDefaultInstance()
        {
            return DEFAULT_INSTANCE;
        }

        /**
         * Public parser field, marked deprecated in favour of parser(); the static parseFrom
         * methods read it.
         */
        @Deprecated
        public static final Parser<ContactBackup>                        PARSER                                   = new AbstractParser<ContactBackup>()
                                                                                                                      {
                                                                                                                          @Override
                                                                                                                          public ContactBackup parsePartialFrom( final com.google.protobuf.CodedInputStream input,
                                                                                                                                                                 final ExtensionRegistryLite extensionRegistry )
                                                                                                                              throws InvalidProtocolBufferException
                                                                                                                          {
                                                                                                                              // Each parse creates a new message through the
                                                                                                                              // parsing constructor.
                                                                                                                              return new ContactBackup( input,
                                                                                                                                                        extensionRegistry );
                                                                                                                          }
                                                                                                                      };

        public static Parser<ContactBackup> parser()
        {
            return PARSER;
        }

        @Override
        public ContactBackup getDefaultInstanceForType()
        {
            return DEFAULT_INSTANCE;
        }
    }

    /**
     * Runs once when ContactBackupProto is first used: builds the file descriptor from the
     * embedded serialized form, then derives the two message descriptors and accessor tables
     * stored in the static fields.
     */
    static
    {
        // Serialized descriptor of the file, split into string literals joined with +; its field
        // numbers, types and names must match what the parsing, writing and accessor code above
        // uses, so it changes together with that code.
        final String[] descriptorData = { "\n\023ContactBackup.proto\"\302\003\n\rContactBack" +
                                          "up\022\017\n\007version\030\001 \001(\004\022(\n\010contacts\030\002 \003(\0132" +
                                          "\026.ContactBackup.Contact\022\024\n\014platformName\030\003 " +
                                          "\001(\t\022\027\n\017platformVersion\030\004 \001(\t\032\306\002\n\007Contact\022" +
                                          "\016\n\006idHash\030\001 \001(\t\022\n\n\002id\030\002 \001(\t\022\014\n\004name\030\003 \001(\t" +
                                          "\022\022\n\ncustomName\030\t \001(\t\022\026\n\007starred\030\004 \001(\010:\005fa" +
                                          "lse\022\026\n\007blocked\030\010 \001(\010:\005false\022\027\n\010inactive\030\005" +
                                          " \001(\010:\005false\022\030\n\tinNetwork\030\n \001(\010:\005false\022E\n\022" +
                                          "verificationStatus\030\006 \001(\0162).ContactBackup.C" +
                                          "ontact.VerificationStatus\022\022\n\nsigningKey\030\007 " +
                                          "\001(\f\"?\n\022VerificationStatus\022\016\n\nUNVERIFIED\020" +
                                          "\000\022\013\n\007PENDING\020\001\022\014\n\010VERIFIED\020\002B%\n\017com.wickr" +
                                          ".protoB\022ContactBackupProto" };
        // Callback invoked by internalBuildGeneratedFileFrom with the built descriptor; it must
        // store it before the lines below call getDescriptor.
        final Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner()
        {
            @SuppressWarnings( "synthetic-access" )
            @Override
            public ExtensionRegistry assignDescriptors( final Descriptors.FileDescriptor root )
            {
                // Writes the static field that getDescriptor returns.
                descriptor = root;
                // null tells the library that no extension registry is needed to finish building
                // this file.
                return null;
            }
        };
        // The empty dependency array means this descriptor refers to no other files.
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom( descriptorData,
                                                                   new Descriptors.FileDescriptor[0],
                                                                   assigner );
        // ContactBackup is the file's first message type.
        internal_static_ContactBackup_descriptor = getDescriptor().getMessageTypes().get( 0 );
        // The table pairs each camel-case name, by position, with the descriptor's field at that
        // position, and uses it to find methods such as hasVersion and getVersion; the order must
        // follow the descriptor's field order.
        internal_static_ContactBackup_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable( internal_static_ContactBackup_descriptor,
                                                   new String[] { "Version",
                                                                 "Contacts",
                                                                 "PlatformName",
                                                                 "PlatformVersion" } );
        // Contact is the first type nested inside ContactBackup.
        internal_static_ContactBackup_Contact_descriptor = internal_static_ContactBackup_descriptor.getNestedTypes().get( 0 );
        // Ten names, in the same order as the Contact presence bits 0x1 to 0x200.
        internal_static_ContactBackup_Contact_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable( internal_static_ContactBackup_Contact_descriptor,
                                                   new String[] { "IdHash",
                                                                 "Id",
                                                                 "Name",
                                                                 "CustomName",
                                                                 "Starred",
                                                                 "Blocked",
                                                                 "Inactive",
                                                                 "InNetwork",
                                                                 "VerificationStatus",
                                                                 "SigningKey" } );
    }
}
