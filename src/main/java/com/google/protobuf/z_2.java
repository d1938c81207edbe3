/*
 * Parser whose only real work is in parsePartialFrom(CodedInputStream, ExtensionRegistryLite).
 * That method starts from h0_2.m.toBuilder(), hands the input and registry to the builder's m
 * method and returns buildPartial(). Every other override forwards its arguments to a numbered
 * helper in AbstractParser. When a failure occurs, the exception thrown carries in its a field
 * whatever the builder had built so far.
 */
package com.google.protobuf;

import java.io.IOException;
import java.io.InputStream;

public final class z_2 extends AbstractParser {
  @Override
  public final Object parsePartialDelimitedFrom(InputStream stream) throws InvalidProtocolBufferException {
    // Each overload only picks the AbstractParser helper for its argument list, so the numbered
    // suffixes must stay paired with the matching signatures.
    return super.parsePartialDelimitedFrom_3(stream);
  }

  @Override
  public final Object parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    a0_2 builder = h0_2.m.toBuilder();
    try {
      builder.m(input, extensionRegistry);
    } catch (InvalidProtocolBufferException e) {
      e.a = builder.buildPartial();
      throw e;
    } catch (UninitializedMessageException e) {
      // The UninitializedMessageException is converted through its a() method into an
      // InvalidProtocolBufferException, so all three failure paths throw the same type with the
      // partial message attached.
      InvalidProtocolBufferException invalidProtocolBufferException = e.a();
      invalidProtocolBufferException.a = builder.buildPartial();
      throw invalidProtocolBufferException;
    } catch (IOException e) {
      // Any other IOException is wrapped, so callers see only InvalidProtocolBufferException as
      // the checked failure.
      InvalidProtocolBufferException invalidProtocolBufferException =
          new InvalidProtocolBufferException(e);
      invalidProtocolBufferException.a = builder.buildPartial();
      throw invalidProtocolBufferException;
    }
    // buildPartial rather than build, so a message that lacks required fields is still returned
    // from here.
    return builder.buildPartial();
  }

  @Override
  public final Object parsePartialDelimitedFrom(InputStream stream, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return super.parsePartialDelimitedFrom_2(stream, extensionRegistry);
  }

  @Override
  public final Object parseFrom(byte[] data, int offset, int length) throws InvalidProtocolBufferException {
    return super.parseFrom_3(data, offset, length);
  }

  @Override
  public final Object parseFrom(byte[] data, int offset, int length, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return super.parseFrom_2(data, offset, length, extensionRegistry);
  }

  @Override
  public final Object parsePartialFrom(ByteString data) throws InvalidProtocolBufferException {
    return super.parsePartialFrom_4(data);
  }

  @Override
  public final Object parsePartialFrom(ByteString data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return super.parsePartialFrom_3(data, extensionRegistry);
  }

  @Override
  public final Object parsePartialFrom(CodedInputStream input) throws InvalidProtocolBufferException {
    return super.parsePartialFrom_2(input);
  }

  @Override
  public final Object parsePartialFrom(InputStream stream) throws InvalidProtocolBufferException {
    return super.parsePartialFrom_10(stream);
  }

  @Override
  public final Object parsePartialFrom(InputStream stream, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return super.parsePartialFrom_9(stream, extensionRegistry);
  }

  @Override
  public final Object parsePartialFrom(byte[] data) throws InvalidProtocolBufferException {
    return super.parsePartialFrom_8(data);
  }

  @Override
  public final Object parsePartialFrom(byte[] data, int offset, int length) throws InvalidProtocolBufferException {
    return super.parsePartialFrom_6(data, offset, length);
  }

  @Override
  public final Object parsePartialFrom(byte[] data, int offset, int length, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return super.parsePartialFrom_5(data, offset, length, extensionRegistry);
  }

  @Override
  public final Object parsePartialFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return super.parsePartialFrom_7(data, extensionRegistry);
  }
}
