package com.selrofen.proto;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;

public final class DeviceToDeviceProto {
    private static final Descriptors.Descriptor internal_static_DeviceToDevice_CipherMessage_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_DeviceToDevice_CipherMessage_fieldAccessorTable;
    private static final Descriptors.Descriptor internal_static_DeviceToDevice_descriptor;
    private static final GeneratedMessageV3.FieldAccessorTable internal_static_DeviceToDevice_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n\u0014DeviceToDevice.proto\"î\u0001\n\u000eDeviceToDevice\u00122\n\tnewDevice\u0018\u0001 \u0001(\u000b2\u001d.DeviceToDevice.CipherMessageH\u0000\u00126\n\rmessageBackup\u0018\u0002 \u0001(\u000b2\u001d.DeviceToDevice.CipherMessageH\u0000\u0012\u0016\n\u0007hasMore\u0018\u0003 \u0001(\b:\u0005false\u0012\u0018\n\rsendTimestamp\u0018\u0004 \u0001(\u0004:\u00010\u001a3\n\rCipherMessage\u0012\u000e\n\u0006pubkey\u0018\u0001 \u0002(\f\u0012\u0012\n\nciphertext\u0018\u0002 \u0002(\fB\t\n\u0007contentB&\n\u000fcom.wickr.protoB\u0013DeviceToDeviceProto"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                DeviceToDeviceProto.descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        internal_static_DeviceToDevice_descriptor = getDescriptor().getMessageTypes().get(0);
        String[] fieldNames = {"NewDevice", "MessageBackup", "HasMore", "SendTimestamp", "Content"};
        internal_static_DeviceToDevice_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_DeviceToDevice_descriptor, fieldNames);
        internal_static_DeviceToDevice_CipherMessage_descriptor = internal_static_DeviceToDevice_descriptor.getNestedTypes().get(0);
        String[] cipherFieldNames = {"Pubkey", "Ciphertext"};
        internal_static_DeviceToDevice_CipherMessage_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_DeviceToDevice_CipherMessage_descriptor, cipherFieldNames);
    }

    private DeviceToDeviceProto() {
    }

    public static void registerAllExtensions(ExtensionRegistry extensionRegistry) {
        registerAllExtensions((ExtensionRegistryLite) extensionRegistry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public interface DeviceToDeviceOrBuilder extends MessageOrBuilder {
        DeviceToDevice.ContentCase getContentCase();

        boolean getHasMore();

        DeviceToDevice.CipherMessage getMessageBackup();

        DeviceToDevice.CipherMessageOrBuilder getMessageBackupOrBuilder();

        DeviceToDevice.CipherMessage getNewDevice();

        DeviceToDevice.CipherMessageOrBuilder getNewDeviceOrBuilder();

        long getSendTimestamp();

        boolean hasHasMore();

        boolean hasMessageBackup();

        boolean hasNewDevice();

        boolean hasSendTimestamp();
    }

    public static final class DeviceToDevice extends GeneratedMessageV3 implements DeviceToDeviceOrBuilder {
        public static final int HASMORE_FIELD_NUMBER = 3;
        public static final int MESSAGEBACKUP_FIELD_NUMBER = 2;
        public static final int NEWDEVICE_FIELD_NUMBER = 1;
        public static final int SENDTIMESTAMP_FIELD_NUMBER = 4;
        private static final DeviceToDevice DEFAULT_INSTANCE = new DeviceToDevice();
        @Deprecated
        public static final Parser<DeviceToDevice> PARSER = new AbstractParser<DeviceToDevice>() {
            @Override
            public DeviceToDevice parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new DeviceToDevice(input, extensionRegistry);
            }
        };
        private static final long serialVersionUID = 0;
        private int bitField0_;
        private int contentCase_;
        private Object content_;
        private boolean hasMore_;
        private byte memoizedIsInitialized;
        private long sendTimestamp_;

        private DeviceToDevice(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
            this.contentCase_ = 0;
            this.memoizedIsInitialized = -1;
        }

        private DeviceToDevice() {
            this.contentCase_ = 0;
            this.memoizedIsInitialized = -1;
            this.hasMore_ = false;
            this.sendTimestamp_ = 0;
        }

        @Override // com.google.protobuf.MessageOrBuilder
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private DeviceToDevice(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            Objects.requireNonNull(extensionRegistry);
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
            boolean done = false;
            while (!done) {
                try {
                    try {
                        int tag = input.readTag();
                        if (tag != 0) {
                            if (tag == 10) {
                                CipherMessage.Builder subBuilder = null;
                                if (this.contentCase_ == 1) {
                                    subBuilder = ((CipherMessage) this.content_).toBuilder();
                                }
                                this.content_ = input.readMessage(CipherMessage.PARSER, extensionRegistry);
                                if (subBuilder != null) {
                                    subBuilder.mergeFrom((CipherMessage) this.content_);
                                    this.content_ = subBuilder.buildPartial();
                                }
                                this.contentCase_ = 1;
                                continue;
                            } else if (tag == 18) {
                                CipherMessage.Builder subBuilder2 = null;
                                if (this.contentCase_ == 2) {
                                    subBuilder2 = ((CipherMessage) this.content_).toBuilder();
                                }
                                this.content_ = input.readMessage(CipherMessage.PARSER, extensionRegistry);
                                if (subBuilder2 != null) {
                                    subBuilder2.mergeFrom((CipherMessage) this.content_);
                                    this.content_ = subBuilder2.buildPartial();
                                }
                                this.contentCase_ = 2;
                                continue;
                            } else if (tag == 24) {
                                this.bitField0_ |= 4;
                                this.hasMore_ = input.readBool();
                                continue;
                            } else if (tag != 32) {
                                if (parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                    continue;
                                }
                            } else {
                                this.bitField0_ |= 8;
                                this.sendTimestamp_ = input.readUInt64();
                                continue;
                            }
                        }
                        done = true;
                    } catch (InvalidProtocolBufferException e) {
                        throw e.setUnfinishedMessage(this);
                    } catch (IOException e2) {
                        throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
                    }
                } catch (Throwable th) {
                    this.unknownFields = unknownFields.build();
                    makeExtensionsImmutable();
                    throw th;
                }
            }
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return DeviceToDeviceProto.internal_static_DeviceToDevice_descriptor;
        }

        @Override // com.google.protobuf.GeneratedMessageV3
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return DeviceToDeviceProto.internal_static_DeviceToDevice_fieldAccessorTable.ensureFieldAccessorsInitialized(DeviceToDevice.class, Builder.class);
        }

        public enum ContentCase implements Internal.EnumLite {
            NEWDEVICE(1),
            MESSAGEBACKUP(2),
            CONTENT_NOT_SET(0);
            
            private final int value;

            private ContentCase(int value) {
                this.value = value;
            }

            @Deprecated
            public static ContentCase valueOf(int value) {
                return forNumber(value);
            }

            public static ContentCase forNumber(int value) {
                if (value == 0) {
                    return CONTENT_NOT_SET;
                }
                if (value == 1) {
                    return NEWDEVICE;
                }
                if (value != 2) {
                    return null;
                }
                return MESSAGEBACKUP;
            }

            @Override // com.google.protobuf.Internal.EnumLite
            public int getNumber() {
                return this.value;
            }
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public ContentCase getContentCase() {
            return ContentCase.forNumber(this.contentCase_);
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public boolean hasNewDevice() {
            return this.contentCase_ == 1;
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public CipherMessage getNewDevice() {
            if (this.contentCase_ == 1) {
                return (CipherMessage) this.content_;
            }
            return CipherMessage.getDefaultInstance();
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public CipherMessageOrBuilder getNewDeviceOrBuilder() {
            if (this.contentCase_ == 1) {
                return (CipherMessage) this.content_;
            }
            return CipherMessage.getDefaultInstance();
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public boolean hasMessageBackup() {
            return this.contentCase_ == 2;
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public CipherMessage getMessageBackup() {
            if (this.contentCase_ == 2) {
                return (CipherMessage) this.content_;
            }
            return CipherMessage.getDefaultInstance();
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public CipherMessageOrBuilder getMessageBackupOrBuilder() {
            if (this.contentCase_ == 2) {
                return (CipherMessage) this.content_;
            }
            return CipherMessage.getDefaultInstance();
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public boolean hasHasMore() {
            return (this.bitField0_ & 4) == 4;
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public boolean getHasMore() {
            return this.hasMore_;
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public boolean hasSendTimestamp() {
            return (this.bitField0_ & 8) == 8;
        }

        @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
        public long getSendTimestamp() {
            return this.sendTimestamp_;
        }

        @Override // com.google.protobuf.MessageLiteOrBuilder
        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            }
            if (isInitialized == 0) {
                return false;
            }
            if (hasNewDevice() && !getNewDevice().isInitialized()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else if (!hasMessageBackup() || getMessageBackup().isInitialized()) {
                this.memoizedIsInitialized = 1;
                return true;
            } else {
                this.memoizedIsInitialized = 0;
                return false;
            }
        }

        @Override // com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageLite
        public void writeTo(CodedOutputStream output) throws IOException {
            if (this.contentCase_ == 1) {
                output.writeMessage(1, (CipherMessage) this.content_);
            }
            if (this.contentCase_ == 2) {
                output.writeMessage(2, (CipherMessage) this.content_);
            }
            if ((this.bitField0_ & 4) == 4) {
                output.writeBool(3, this.hasMore_);
            }
            if ((this.bitField0_ & 8) == 8) {
                output.writeUInt64(4, this.sendTimestamp_);
            }
            this.unknownFields.writeTo(output);
        }

        @Override // com.google.protobuf.AbstractMessage, com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageLite
        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            }
            int size2 = 0;
            if (this.contentCase_ == 1) {
                size2 = 0 + CodedOutputStream.computeMessageSize(1, (CipherMessage) this.content_);
            }
            if (this.contentCase_ == 2) {
                size2 += CodedOutputStream.computeMessageSize(2, (CipherMessage) this.content_);
            }
            if ((this.bitField0_ & 4) == 4) {
                size2 += CodedOutputStream.computeBoolSize(3, this.hasMore_);
            }
            if ((this.bitField0_ & 8) == 8) {
                size2 += CodedOutputStream.computeUInt64Size(4, this.sendTimestamp_);
            }
            int size3 = size2 + this.unknownFields.getSerializedSize();
            this.memoizedSize = size3;
            return size3;
        }

        @Override // com.google.protobuf.AbstractMessage
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof DeviceToDevice)) {
                return super.equals(obj);
            }
            DeviceToDevice other = (DeviceToDevice) obj;
            boolean result = hasHasMore() == other.hasHasMore();
            if (hasHasMore()) {
                result = result && getHasMore() == other.getHasMore();
            }
            boolean result2 = result && hasSendTimestamp() == other.hasSendTimestamp();
            if (hasSendTimestamp()) {
                result2 = result2 && getSendTimestamp() == other.getSendTimestamp();
            }
            boolean result3 = result2 && getContentCase().equals(other.getContentCase());
            if (!result3) {
                return false;
            }
            int i = this.contentCase_;
            if (i != 1) {
                if (i == 2) {
                    result3 = result3 && getMessageBackup().equals(other.getMessageBackup());
                }
            } else {
                result3 = result3 && getNewDevice().equals(other.getNewDevice());
            }
            return result3 && this.unknownFields.equals(other.unknownFields);
        }

        @Override // com.google.protobuf.AbstractMessage
        public int hashCode() {
            int i = this.memoizedHashCode;
            if (i != 0) {
                return i;
            }
            int hash = (19 * 41) + getDescriptor().hashCode();
            if (hasHasMore()) {
                hash = (((hash * 37) + 3) * 53) + Internal.hashBoolean(getHasMore());
            }
            if (hasSendTimestamp()) {
                hash = (((hash * 37) + 4) * 53) + Internal.hashLong(getSendTimestamp());
            }
            int i2 = this.contentCase_;
            if (i2 != 1) {
                if (i2 == 2) {
                    hash = (((hash * 37) + 2) * 53) + getMessageBackup().hashCode();
                }
            } else {
                hash = (((hash * 37) + 1) * 53) + getNewDevice().hashCode();
            }
            int hash2 = (hash * 29) + this.unknownFields.hashCode();
            this.memoizedHashCode = hash2;
            return hash2;
        }

        public static DeviceToDevice parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DeviceToDevice parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DeviceToDevice parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DeviceToDevice parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DeviceToDevice parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static DeviceToDevice parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static DeviceToDevice parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static DeviceToDevice parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static DeviceToDevice parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static DeviceToDevice parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static DeviceToDevice parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static DeviceToDevice parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override // com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageOrBuilder
        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static Builder newBuilder(DeviceToDevice prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            if (this == DEFAULT_INSTANCE) {
                return new Builder();
            }
            return new Builder().mergeFrom(this);
        }

        @Override // com.google.protobuf.GeneratedMessageV3
        protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new Builder(parent);
        }

        public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements DeviceToDeviceOrBuilder {
            private int bitField0_;
            private int contentCase_ = 0;
            private Object content_;
            private boolean hasMore_;
            private SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> messageBackupBuilder_;
            private SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> newDeviceBuilder_;
            private long sendTimestamp_;

            public static final Descriptors.Descriptor getDescriptor() {
                return DeviceToDeviceProto.internal_static_DeviceToDevice_descriptor;
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return DeviceToDeviceProto.internal_static_DeviceToDevice_fieldAccessorTable.ensureFieldAccessorsInitialized(DeviceToDevice.class, Builder.class);
            }

            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                boolean unused = DeviceToDevice.alwaysUseFieldBuilders;
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder clear() {
                super.clear();
                this.hasMore_ = false;
                this.bitField0_ &= -5;
                this.sendTimestamp_ = 0;
                this.bitField0_ &= -9;
                this.contentCase_ = 0;
                this.content_ = null;
                return this;
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder, com.google.protobuf.MessageOrBuilder
            public Descriptors.Descriptor getDescriptorForType() {
                return DeviceToDeviceProto.internal_static_DeviceToDevice_descriptor;
            }

            @Override // com.google.protobuf.MessageLiteOrBuilder
            public DeviceToDevice getDefaultInstanceForType() {
                return DeviceToDevice.getDefaultInstance();
            }

            @Override // com.google.protobuf.Message.Builder
            public DeviceToDevice build() {
                DeviceToDevice result = buildPartial();
                if (result.isInitialized()) {
                    return result;
                }
                throw newUninitializedMessageException(result);
            }

            @Override // com.google.protobuf.Message.Builder
            public DeviceToDevice buildPartial() {
                DeviceToDevice result = new DeviceToDevice(this);
                int from_bitField0_ = this.bitField0_;
                if (this.contentCase_ == 1) {
                    SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.newDeviceBuilder_;
                    if (singleFieldBuilderV3 == null) {
                        result.content_ = this.content_;
                    } else {
                        result.content_ = singleFieldBuilderV3.build();
                    }
                }
                if (this.contentCase_ == 2) {
                    SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV32 = this.messageBackupBuilder_;
                    if (singleFieldBuilderV32 == null) {
                        result.content_ = this.content_;
                    } else {
                        result.content_ = singleFieldBuilderV32.build();
                    }
                }
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 4) == 4) {
                    to_bitField0_ = 0 | 4;
                }
                result.hasMore_ = this.hasMore_;
                if ((from_bitField0_ & 8) == 8) {
                    to_bitField0_ |= 8;
                }
                result.sendTimestamp_ = this.sendTimestamp_;
                result.bitField0_ = to_bitField0_;
                result.contentCase_ = this.contentCase_;
                onBuilt();
                return result;
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder clone() {
                return super.clone();
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder
            public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            @Override // com.google.protobuf.AbstractMessage.Builder
            public Builder mergeFrom(Message other) {
                if (other instanceof DeviceToDevice) {
                    return mergeFrom((DeviceToDevice) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(DeviceToDevice other) {
                if (other == DeviceToDevice.getDefaultInstance()) {
                    return this;
                }
                if (other.hasHasMore()) {
                    setHasMore(other.getHasMore());
                }
                if (other.hasSendTimestamp()) {
                    setSendTimestamp(other.getSendTimestamp());
                }
                switch (other.getContentCase()) {
                    case NEWDEVICE:
                        mergeNewDevice(other.getNewDevice());
                        break;
                    case MESSAGEBACKUP:
                        mergeMessageBackup(other.getMessageBackup());
                        break;
                    default:
                        break;
                }
                mergeUnknownFields(other.unknownFields);
                onChanged();
                return this;
            }

            @Override // com.google.protobuf.MessageLiteOrBuilder
            public final boolean isInitialized() {
                if (hasNewDevice() && !getNewDevice().isInitialized()) {
                    return false;
                }
                if (!hasMessageBackup() || getMessageBackup().isInitialized()) {
                    return true;
                }
                return false;
            }

            @Override // com.google.protobuf.AbstractMessage.Builder
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                DeviceToDevice parsedMessage = null;
                try {
                    parsedMessage = DeviceToDevice.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (DeviceToDevice) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    // merge whatever was read, even when parsing failed part way
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public ContentCase getContentCase() {
                return ContentCase.forNumber(this.contentCase_);
            }

            public Builder clearContent() {
                this.contentCase_ = 0;
                this.content_ = null;
                onChanged();
                return this;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public boolean hasNewDevice() {
                return this.contentCase_ == 1;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public CipherMessage getNewDevice() {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.newDeviceBuilder_;
                if (singleFieldBuilderV3 != null) {
                    if (this.contentCase_ == 1) {
                        return singleFieldBuilderV3.getMessage();
                    }
                    return CipherMessage.getDefaultInstance();
                } else if (this.contentCase_ == 1) {
                    return (CipherMessage) this.content_;
                } else {
                    return CipherMessage.getDefaultInstance();
                }
            }

            public Builder setNewDevice(CipherMessage value) {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.newDeviceBuilder_;
                if (singleFieldBuilderV3 == null) {
                    Objects.requireNonNull(value);
                    this.content_ = value;
                    onChanged();
                } else {
                    singleFieldBuilderV3.setMessage(value);
                }
                this.contentCase_ = 1;
                return this;
            }

            public Builder setNewDevice(CipherMessage.Builder builderForValue) {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.newDeviceBuilder_;
                if (singleFieldBuilderV3 == null) {
                    this.content_ = builderForValue.build();
                    onChanged();
                } else {
                    singleFieldBuilderV3.setMessage(builderForValue.build());
                }
                this.contentCase_ = 1;
                return this;
            }

            public Builder mergeNewDevice(CipherMessage value) {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.newDeviceBuilder_;
                if (singleFieldBuilderV3 == null) {
                    if (this.contentCase_ != 1 || this.content_ == CipherMessage.getDefaultInstance()) {
                        this.content_ = value;
                    } else {
                        this.content_ = CipherMessage.newBuilder((CipherMessage) this.content_).mergeFrom(value).buildPartial();
                    }
                    onChanged();
                } else {
                    if (this.contentCase_ == 1) {
                        singleFieldBuilderV3.mergeFrom(value);
                    } else {
                        this.newDeviceBuilder_.setMessage(value);
                    }
                }
                this.contentCase_ = 1;
                return this;
            }

            public Builder clearNewDevice() {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.newDeviceBuilder_;
                if (singleFieldBuilderV3 == null) {
                    if (this.contentCase_ == 1) {
                        this.contentCase_ = 0;
                        this.content_ = null;
                        onChanged();
                    }
                } else {
                    if (this.contentCase_ == 1) {
                        this.contentCase_ = 0;
                        this.content_ = null;
                    }
                    singleFieldBuilderV3.clear();
                }
                return this;
            }

            public CipherMessage.Builder getNewDeviceBuilder() {
                return (CipherMessage.Builder) getNewDeviceFieldBuilder().getBuilder();
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public CipherMessageOrBuilder getNewDeviceOrBuilder() {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3;
                int i = this.contentCase_;
                if (i != 1 || (singleFieldBuilderV3 = this.newDeviceBuilder_) == null) {
                    if (i != 1) {
                        return CipherMessage.getDefaultInstance();
                    }
                    return (CipherMessage) this.content_;
                } else if (i == 1) {
                    return singleFieldBuilderV3.getMessageOrBuilder();
                } else {
                    return CipherMessage.getDefaultInstance();
                }
            }

            private SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> getNewDeviceFieldBuilder() {
                if (this.newDeviceBuilder_ == null) {
                    if (this.contentCase_ != 1) {
                        this.content_ = CipherMessage.getDefaultInstance();
                    }
                    this.newDeviceBuilder_ = new SingleFieldBuilderV3<>((CipherMessage) this.content_, getParentForChildren(), isClean());
                    this.content_ = null;
                }
                this.contentCase_ = 1;
                onChanged();
                return this.newDeviceBuilder_;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public boolean hasMessageBackup() {
                return this.contentCase_ == 2;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public CipherMessage getMessageBackup() {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.messageBackupBuilder_;
                if (singleFieldBuilderV3 != null) {
                    if (this.contentCase_ == 2) {
                        return singleFieldBuilderV3.getMessage();
                    }
                    return CipherMessage.getDefaultInstance();
                } else if (this.contentCase_ == 2) {
                    return (CipherMessage) this.content_;
                } else {
                    return CipherMessage.getDefaultInstance();
                }
            }

            public Builder setMessageBackup(CipherMessage value) {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.messageBackupBuilder_;
                if (singleFieldBuilderV3 == null) {
                    Objects.requireNonNull(value);
                    this.content_ = value;
                    onChanged();
                } else {
                    singleFieldBuilderV3.setMessage(value);
                }
                this.contentCase_ = 2;
                return this;
            }

            public Builder setMessageBackup(CipherMessage.Builder builderForValue) {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.messageBackupBuilder_;
                if (singleFieldBuilderV3 == null) {
                    this.content_ = builderForValue.build();
                    onChanged();
                } else {
                    singleFieldBuilderV3.setMessage(builderForValue.build());
                }
                this.contentCase_ = 2;
                return this;
            }

            public Builder mergeMessageBackup(CipherMessage value) {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.messageBackupBuilder_;
                if (singleFieldBuilderV3 == null) {
                    if (this.contentCase_ != 2 || this.content_ == CipherMessage.getDefaultInstance()) {
                        this.content_ = value;
                    } else {
                        this.content_ = CipherMessage.newBuilder((CipherMessage) this.content_).mergeFrom(value).buildPartial();
                    }
                    onChanged();
                } else {
                    if (this.contentCase_ == 2) {
                        singleFieldBuilderV3.mergeFrom(value);
                    } else {
                        this.messageBackupBuilder_.setMessage(value);
                    }
                }
                this.contentCase_ = 2;
                return this;
            }

            public Builder clearMessageBackup() {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3 = this.messageBackupBuilder_;
                if (singleFieldBuilderV3 == null) {
                    if (this.contentCase_ == 2) {
                        this.contentCase_ = 0;
                        this.content_ = null;
                        onChanged();
                    }
                } else {
                    if (this.contentCase_ == 2) {
                        this.contentCase_ = 0;
                        this.content_ = null;
                    }
                    singleFieldBuilderV3.clear();
                }
                return this;
            }

            public CipherMessage.Builder getMessageBackupBuilder() {
                return (CipherMessage.Builder) getMessageBackupFieldBuilder().getBuilder();
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public CipherMessageOrBuilder getMessageBackupOrBuilder() {
                SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> singleFieldBuilderV3;
                int i = this.contentCase_;
                if (i != 2 || (singleFieldBuilderV3 = this.messageBackupBuilder_) == null) {
                    if (i != 2) {
                        return CipherMessage.getDefaultInstance();
                    }
                    return (CipherMessage) this.content_;
                } else if (i == 2) {
                    return singleFieldBuilderV3.getMessageOrBuilder();
                } else {
                    return CipherMessage.getDefaultInstance();
                }
            }

            private SingleFieldBuilderV3<CipherMessage, CipherMessage.Builder, CipherMessageOrBuilder> getMessageBackupFieldBuilder() {
                if (this.messageBackupBuilder_ == null) {
                    if (this.contentCase_ != 2) {
                        this.content_ = CipherMessage.getDefaultInstance();
                    }
                    this.messageBackupBuilder_ = new SingleFieldBuilderV3<>((CipherMessage) this.content_, getParentForChildren(), isClean());
                    this.content_ = null;
                }
                this.contentCase_ = 2;
                onChanged();
                return this.messageBackupBuilder_;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public boolean hasHasMore() {
                return (this.bitField0_ & 4) == 4;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public boolean getHasMore() {
                return this.hasMore_;
            }

            public Builder setHasMore(boolean value) {
                this.bitField0_ |= 4;
                this.hasMore_ = value;
                onChanged();
                return this;
            }

            public Builder clearHasMore() {
                this.bitField0_ &= -5;
                this.hasMore_ = false;
                onChanged();
                return this;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public boolean hasSendTimestamp() {
                return (this.bitField0_ & 8) == 8;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDeviceOrBuilder
            public long getSendTimestamp() {
                return this.sendTimestamp_;
            }

            public Builder setSendTimestamp(long value) {
                this.bitField0_ |= 8;
                this.sendTimestamp_ = value;
                onChanged();
                return this;
            }

            public Builder clearSendTimestamp() {
                this.bitField0_ &= -9;
                this.sendTimestamp_ = 0;
                onChanged();
                return this;
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder, com.google.protobuf.MessageLite.Builder
            public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            @Override // com.google.protobuf.GeneratedMessageV3.Builder, com.google.protobuf.MessageLite.Builder
            public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }

        public static final class CipherMessage extends GeneratedMessageV3 implements CipherMessageOrBuilder {
            public static final int CIPHERTEXT_FIELD_NUMBER = 2;
            public static final int PUBKEY_FIELD_NUMBER = 1;
            private static final CipherMessage DEFAULT_INSTANCE = new CipherMessage();
            @Deprecated
            public static final Parser<CipherMessage> PARSER = new AbstractParser<CipherMessage>() {
                @Override // com.google.protobuf.Parser
                public CipherMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                    return new CipherMessage(input, extensionRegistry);
                }
            };
            private static final long serialVersionUID = 0;
            private int bitField0_;
            private ByteString ciphertext_;
            private byte memoizedIsInitialized;
            private ByteString pubkey_;

            private CipherMessage(GeneratedMessageV3.Builder<?> builder) {
                super(builder);
                this.memoizedIsInitialized = -1;
            }

            private CipherMessage() {
                this.memoizedIsInitialized = -1;
                this.pubkey_ = ByteString.EMPTY;
                this.ciphertext_ = ByteString.EMPTY;
            }

            @Override // com.google.protobuf.MessageOrBuilder
            public final UnknownFieldSet getUnknownFields() {
                return this.unknownFields;
            }

            private CipherMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                this();
                Objects.requireNonNull(extensionRegistry);
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
                boolean done = false;
                while (!done) {
                    try {
                        try {
                            int tag = input.readTag();
                            if (tag != 0) {
                                if (tag == 10) {
                                    this.bitField0_ |= 1;
                                    this.pubkey_ = input.readBytes();
                                    continue;
                                } else if (tag != 18) {
                                    if (parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                        continue;
                                    }
                                } else {
                                    this.bitField0_ |= 2;
                                    this.ciphertext_ = input.readBytes();
                                    continue;
                                }
                            }
                            done = true;
                        } catch (InvalidProtocolBufferException e) {
                            throw e.setUnfinishedMessage(this);
                        } catch (IOException e2) {
                            throw new InvalidProtocolBufferException(e2).setUnfinishedMessage(this);
                        }
                    } catch (Throwable th) {
                        this.unknownFields = unknownFields.build();
                        makeExtensionsImmutable();
                        throw th;
                    }
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }

            public static final Descriptors.Descriptor getDescriptor() {
                return DeviceToDeviceProto.internal_static_DeviceToDevice_CipherMessage_descriptor;
            }

            @Override // com.google.protobuf.GeneratedMessageV3
            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return DeviceToDeviceProto.internal_static_DeviceToDevice_CipherMessage_fieldAccessorTable.ensureFieldAccessorsInitialized(CipherMessage.class, Builder.class);
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
            public boolean hasPubkey() {
                return (this.bitField0_ & 1) == 1;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
            public ByteString getPubkey() {
                return this.pubkey_;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
            public boolean hasCiphertext() {
                return (this.bitField0_ & 2) == 2;
            }

            @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
            public ByteString getCiphertext() {
                return this.ciphertext_;
            }

            @Override // com.google.protobuf.MessageLiteOrBuilder
            public final boolean isInitialized() {
                byte isInitialized = this.memoizedIsInitialized;
                if (isInitialized == 1) {
                    return true;
                }
                if (isInitialized == 0) {
                    return false;
                }
                if (!hasPubkey()) {
                    this.memoizedIsInitialized = 0;
                    return false;
                } else if (hasCiphertext()) {
                    this.memoizedIsInitialized = 1;
                    return true;
                } else {
                    this.memoizedIsInitialized = 0;
                    return false;
                }
            }

            @Override // com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageLite
            public void writeTo(CodedOutputStream output) throws IOException {
                if ((this.bitField0_ & 1) == 1) {
                    output.writeBytes(1, this.pubkey_);
                }
                if ((this.bitField0_ & 2) == 2) {
                    output.writeBytes(2, this.ciphertext_);
                }
                this.unknownFields.writeTo(output);
            }

            @Override // com.google.protobuf.AbstractMessage, com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageLite
            public int getSerializedSize() {
                int size = this.memoizedSize;
                if (size != -1) {
                    return size;
                }
                int size2 = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size2 = 0 + CodedOutputStream.computeBytesSize(1, this.pubkey_);
                }
                if ((this.bitField0_ & 2) == 2) {
                    size2 += CodedOutputStream.computeBytesSize(2, this.ciphertext_);
                }
                int size3 = size2 + this.unknownFields.getSerializedSize();
                this.memoizedSize = size3;
                return size3;
            }

            @Override // com.google.protobuf.AbstractMessage
            public boolean equals(final Object obj) {
                if (obj == this) {
                    return true;
                }
                if (!(obj instanceof CipherMessage)) {
                    return super.equals(obj);
                }
                CipherMessage other = (CipherMessage) obj;
                boolean result = hasPubkey() == other.hasPubkey();
                if (hasPubkey()) {
                    result = result && getPubkey().equals(other.getPubkey());
                }
                boolean result2 = result && hasCiphertext() == other.hasCiphertext();
                if (hasCiphertext()) {
                    result2 = result2 && getCiphertext().equals(other.getCiphertext());
                }
                return result2 && this.unknownFields.equals(other.unknownFields);
            }

            @Override // com.google.protobuf.AbstractMessage
            public int hashCode() {
                int i = this.memoizedHashCode;
                if (i != 0) {
                    return i;
                }
                int hash = (19 * 41) + getDescriptor().hashCode();
                if (hasPubkey()) {
                    hash = (((hash * 37) + 1) * 53) + getPubkey().hashCode();
                }
                if (hasCiphertext()) {
                    hash = (((hash * 37) + 2) * 53) + getCiphertext().hashCode();
                }
                int hash2 = (hash * 29) + this.unknownFields.hashCode();
                this.memoizedHashCode = hash2;
                return hash2;
            }

            public static CipherMessage parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static CipherMessage parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static CipherMessage parseFrom(ByteString data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static CipherMessage parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static CipherMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data);
            }

            public static CipherMessage parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return PARSER.parseFrom(data, extensionRegistry);
            }

            public static CipherMessage parseFrom(InputStream input) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input);
            }

            public static CipherMessage parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
            }

            public static CipherMessage parseDelimitedFrom(InputStream input) throws IOException {
                return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
            }

            public static CipherMessage parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
            }

            public static CipherMessage parseFrom(CodedInputStream input) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input);
            }

            public static CipherMessage parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
            }

            @Override // com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageOrBuilder
            public Builder newBuilderForType() {
                return newBuilder();
            }

            public static Builder newBuilder() {
                return DEFAULT_INSTANCE.toBuilder();
            }

            public static Builder newBuilder(CipherMessage prototype) {
                return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
            }

            public Builder toBuilder() {
                if (this == DEFAULT_INSTANCE) {
                    return new Builder();
                }
                return new Builder().mergeFrom(this);
            }

            @Override // com.google.protobuf.GeneratedMessageV3
            protected Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
                return new Builder(parent);
            }

            public static final class Builder extends GeneratedMessageV3.Builder<Builder> implements CipherMessageOrBuilder {
                private int bitField0_;
                private ByteString ciphertext_;
                private ByteString pubkey_;

                public static final Descriptors.Descriptor getDescriptor() {
                    return DeviceToDeviceProto.internal_static_DeviceToDevice_CipherMessage_descriptor;
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                    return DeviceToDeviceProto.internal_static_DeviceToDevice_CipherMessage_fieldAccessorTable.ensureFieldAccessorsInitialized(CipherMessage.class, Builder.class);
                }

                private Builder() {
                    this.pubkey_ = ByteString.EMPTY;
                    this.ciphertext_ = ByteString.EMPTY;
                    maybeForceBuilderInitialization();
                }

                private Builder(GeneratedMessageV3.BuilderParent parent) {
                    super(parent);
                    this.pubkey_ = ByteString.EMPTY;
                    this.ciphertext_ = ByteString.EMPTY;
                    maybeForceBuilderInitialization();
                }

                private void maybeForceBuilderInitialization() {
                    boolean unused = CipherMessage.alwaysUseFieldBuilders;
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder clear() {
                    super.clear();
                    this.pubkey_ = ByteString.EMPTY;
                    this.bitField0_ &= -2;
                    this.ciphertext_ = ByteString.EMPTY;
                    this.bitField0_ &= -3;
                    return this;
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder, com.google.protobuf.MessageOrBuilder
                public Descriptors.Descriptor getDescriptorForType() {
                    return DeviceToDeviceProto.internal_static_DeviceToDevice_CipherMessage_descriptor;
                }

                @Override // com.google.protobuf.MessageLiteOrBuilder
                public CipherMessage getDefaultInstanceForType() {
                    return CipherMessage.getDefaultInstance();
                }

                @Override // com.google.protobuf.Message.Builder
                public CipherMessage build() {
                    CipherMessage result = buildPartial();
                    if (result.isInitialized()) {
                        return result;
                    }
                    throw newUninitializedMessageException(result);
                }

                @Override // com.google.protobuf.Message.Builder
                public CipherMessage buildPartial() {
                    CipherMessage result = new CipherMessage(this);
                    int from_bitField0_ = this.bitField0_;
                    int to_bitField0_ = 0;
                    if ((from_bitField0_ & 1) == 1) {
                        to_bitField0_ = 0 | 1;
                    }
                    result.pubkey_ = this.pubkey_;
                    if ((from_bitField0_ & 2) == 2) {
                        to_bitField0_ |= 2;
                    }
                    result.ciphertext_ = this.ciphertext_;
                    result.bitField0_ = to_bitField0_;
                    onBuilt();
                    return result;
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder clone() {
                    return super.clone();
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder setField(Descriptors.FieldDescriptor field, Object value) {
                    return super.setField(field, value);
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder clearField(Descriptors.FieldDescriptor field) {
                    return super.clearField(field);
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                    return super.clearOneof(oneof);
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                    return super.setRepeatedField(field, index, value);
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder
                public Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                    return super.addRepeatedField(field, value);
                }

                @Override // com.google.protobuf.AbstractMessage.Builder
                public Builder mergeFrom(Message other) {
                    if (other instanceof CipherMessage) {
                        return mergeFrom((CipherMessage) other);
                    }
                    super.mergeFrom(other);
                    return this;
                }

                public Builder mergeFrom(CipherMessage other) {
                    if (other == CipherMessage.getDefaultInstance()) {
                        return this;
                    }
                    if (other.hasPubkey()) {
                        setPubkey(other.getPubkey());
                    }
                    if (other.hasCiphertext()) {
                        setCiphertext(other.getCiphertext());
                    }
                    mergeUnknownFields(other.unknownFields);
                    onChanged();
                    return this;
                }

                @Override // com.google.protobuf.MessageLiteOrBuilder
                public final boolean isInitialized() {
                    if (!hasPubkey()) {
                        return false;
                    }
                    if (!hasCiphertext()) {
                        return false;
                    }
                    return true;
                }

                @Override // com.google.protobuf.AbstractMessage.Builder
                public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                    CipherMessage parsedMessage = null;
                    try {
                        parsedMessage = CipherMessage.PARSER.parsePartialFrom(input, extensionRegistry);
                    } catch (InvalidProtocolBufferException e) {
                        parsedMessage = (CipherMessage) e.getUnfinishedMessage();
                        throw e.unwrapIOException();
                    } finally {
                        // merge whatever was read, even when parsing failed part way
                        if (parsedMessage != null) {
                            mergeFrom(parsedMessage);
                        }
                    }
                    return this;
                }

                @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
                public boolean hasPubkey() {
                    return (this.bitField0_ & 1) == 1;
                }

                @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
                public ByteString getPubkey() {
                    return this.pubkey_;
                }

                public Builder setPubkey(ByteString value) {
                    Objects.requireNonNull(value);
                    this.bitField0_ |= 1;
                    this.pubkey_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearPubkey() {
                    this.bitField0_ &= -2;
                    this.pubkey_ = CipherMessage.getDefaultInstance().getPubkey();
                    onChanged();
                    return this;
                }

                @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
                public boolean hasCiphertext() {
                    return (this.bitField0_ & 2) == 2;
                }

                @Override // com.selrofen.proto.DeviceToDeviceProto.DeviceToDevice.CipherMessageOrBuilder
                public ByteString getCiphertext() {
                    return this.ciphertext_;
                }

                public Builder setCiphertext(ByteString value) {
                    Objects.requireNonNull(value);
                    this.bitField0_ |= 2;
                    this.ciphertext_ = value;
                    onChanged();
                    return this;
                }

                public Builder clearCiphertext() {
                    this.bitField0_ &= -3;
                    this.ciphertext_ = CipherMessage.getDefaultInstance().getCiphertext();
                    onChanged();
                    return this;
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder, com.google.protobuf.MessageLite.Builder
                public final Builder setUnknownFields(final UnknownFieldSet unknownFields) {
                    return super.setUnknownFields(unknownFields);
                }

                @Override // com.google.protobuf.GeneratedMessageV3.Builder, com.google.protobuf.MessageLite.Builder
                public final Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
                    return super.mergeUnknownFields(unknownFields);
                }
            }

            public static CipherMessage getDefaultInstance() {
                return DEFAULT_INSTANCE;
            }

            public static Parser<CipherMessage> parser() {
                return PARSER;
            }

            @Override // com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageOrBuilder
            public Parser<CipherMessage> getParserForType() {
                return PARSER;
            }

            @Override // com.google.protobuf.MessageLiteOrBuilder
            public CipherMessage getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }
        }

        public interface CipherMessageOrBuilder extends MessageOrBuilder {
            ByteString getCiphertext();

            ByteString getPubkey();

            boolean hasCiphertext();

            boolean hasPubkey();
        }

        public static DeviceToDevice getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<DeviceToDevice> parser() {
            return PARSER;
        }

        @Override // com.google.protobuf.GeneratedMessageV3, com.google.protobuf.MessageOrBuilder
        public Parser<DeviceToDevice> getParserForType() {
            return PARSER;
        }

        public DeviceToDevice getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }
    }
}
