/*
 * Builds the encrypted request for the device-list RPC from device, account and nonce values plus
 * a server certificate string. Builder.build() serializes a claim of device ID, account ID, device
 * nonce and device status. It prepends the decoded server nonce to that claim, digests the buffer
 * and signs it with the Android keystore key "EcKeyPairDai". It then ECIES-encrypts the claim
 * together with the packed signature and stores the ciphertext as the only field of
 * ReqGetDeviceList. The finished object holds every input and intermediate value for later reading
 * through getters.
 */
package com.heytap.osec.kms.service.deviceadd.request;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.heytap.osec.kms.data.AndroidDeviceInfo;
import com.heytap.osec.kms.exception.KmsArgumentException;
import com.heytap.osec.kms.kmsnative.OsecCryptoUtils;
import com.heytap.osec.kms.utils.KmsLog;
import com.heytap.osec.kms.utils.KmsUtils;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import omkmsservice.OmkmsService;

/**
 * Only Builder can create instances, so every field reflects one build() run or values passed to
 * the builder's setters.
 */
public class KmsGetDeviceListRequest extends KmsHttpRpcRequest {
    private static final String TAG = "KmsGetDeviceListRequest";

    private String ssoid;
    private String deviceId;
    private String deviceStatus;
    private String nonceDeviceBase64;
    private Context context;

    private String action;
    private String nonceServerGetDeviceList;
    /**
     * The outgoing message, which carries only the ECIES-encrypted EClaim bytes.
     */
    private OmkmsService.ReqGetDeviceList reqGetDeviceList;
    private OmkmsService.ReqGetDeviceListClaim reqGetDeviceListClaim;
    private OmkmsService.ReqGetDeviceListEClaim reqGetDeviceListEClaim;
    private byte[] claimEncrypted;
    private String signature;
    private String privateStringKeyDai;


    private String certCeString;

    /**
     * Holds the byte array returned by KmsUtils.kmsMessageDigest, which is logged as hex and is
     * not decoded from Base64 here.
     */
    private byte[] messageDigestBas64;

    private KmsGetDeviceListRequest(Builder builder) {
        this.ssoid = builder.ssoid;
        this.deviceId = builder.deviceId;
        this.deviceStatus = builder.deviceStatus;
        this.nonceDeviceBase64 = builder.nonceDeviceBase64;
        this.context = builder.context;

        this.action = builder.action;
        this.nonceServerGetDeviceList = builder.nonceServerGetDeviceList;
        this.reqGetDeviceList = builder.reqGetDeviceList;
        this.reqGetDeviceListClaim = builder.reqGetDeviceListClaim;
        this.reqGetDeviceListEClaim = builder.reqGetDeviceListEClaim;

        this.claimEncrypted = builder.claimEncrypted;
        this.signature = builder.signature;
        this.privateStringKeyDai = builder.privateStringKeyDai;
        this.messageDigestBas64 = builder.messageDigestBase64;
        this.certCeString = builder.certCeString;
    }

    @Override
    public String getUrl() {
        return super.getUrl();
    }

    @Override
    public String getUrl(String action) {
        return super.getUrl(action);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String getAction() {
        return action;
    }

    public String getCertCeString() {
        return certCeString;
    }

    public byte[] getClaimEncrypted() {
        return claimEncrypted;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceStatus() {
        return deviceStatus;
    }

    public byte[] getMessageDigestBas64() {
        return messageDigestBas64;
    }

    public String getNonceDeviceBase64() {
        return nonceDeviceBase64;
    }

    public String getNonceServerGetDeviceList() {
        return nonceServerGetDeviceList;
    }

    public String getPrivateStringKeyDai() {
        return privateStringKeyDai;
    }

    public OmkmsService.ReqGetDeviceList getReqGetDeviceList() {
        return reqGetDeviceList;
    }

    public OmkmsService.ReqGetDeviceListClaim getReqGetDeviceListClaim() {
        return reqGetDeviceListClaim;
    }

    public OmkmsService.ReqGetDeviceListEClaim getReqGetDeviceListEClaim() {
        return reqGetDeviceListEClaim;
    }

    public String getSignature() {
        return signature;
    }

    public String getSsoid() {
        return ssoid;
    }

    public static class Builder {
        private String ssoid;
        private String deviceId;
        /**
         * Always replaced in build() by the AndroidDeviceInfo string before it is used.
         */
        private String deviceStatus = null;
        private String nonceDeviceBase64;
        private Context context;
        /**
         * Default action name; setAction can replace it.
         */
        private String action = "GetDeviceList";
        private String nonceServerGetDeviceList;
        private OmkmsService.ReqGetDeviceList reqGetDeviceList;
        private OmkmsService.ReqGetDeviceListClaim reqGetDeviceListClaim;
        private OmkmsService.ReqGetDeviceListEClaim reqGetDeviceListEClaim;
        private byte[] claimEncrypted;
        private String signature;
        private String privateStringKeyDai;


        private String certCeString;

        private byte[] messageDigestBase64;


        /**
         * Returns null when signing yields no bytes. Throws InnerParameterException when the
         * device status, digest or ciphertext comes out null or empty. Setters check context,
         * device ID, ssoid, nonces and certificate when called, but build() does not check that
         * they were called.
         */
        public KmsGetDeviceListRequest build() {
            // Device status is the toString() of AndroidDeviceInfo built from the context, so
            // setContext must come first.
            AndroidDeviceInfo device = new AndroidDeviceInfo(context);
            deviceStatus = device.toString();
            if (deviceStatus == null || deviceStatus.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("cannot catch device status");
            }

            // Any claim passed to setReqGetDeviceListClaim is overwritten here; the claim is
            // always rebuilt from the individual fields.
            reqGetDeviceListClaim = OmkmsService.ReqGetDeviceListClaim.newBuilder()
                    .setDeviceId(deviceId)
                    .setAccountId(ssoid)
                    .setNonceD(nonceDeviceBase64)
                    .setDeviceStatus(deviceStatus)
                    .build();

            KmsLog.d(TAG, "GetDeviceList_request,device_id: " + deviceId);
            KmsLog.d(TAG, "GetDeviceList_request,device_ssoid: " + ssoid);
            KmsLog.d(TAG, "GetDeviceList_request,nonce_d: " + nonceDeviceBase64);
            KmsLog.d(TAG, "GetDeviceList_request,device_status: " + deviceStatus);

            // Example: a 16-byte server nonce and a 120-byte serialized claim give a 136-byte
            // source, with the claim starting at offset 16.
            byte[] nonceServer = Base64.decode(nonceServerGetDeviceList, Base64.NO_WRAP);
            byte[] source = new byte[nonceServer.length + reqGetDeviceListClaim.toByteArray().length];
            System.arraycopy(nonceServer, 0, source, 0, nonceServer.length);
            System.arraycopy(reqGetDeviceListClaim.toByteArray(), 0, source, nonceServer.length, reqGetDeviceListClaim.toByteArray().length);

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                keyStore.aliases();
                String dai = "EcKeyPairDai";
                // The key pair under this alias must already be in the Android keystore; the same
                // alias is used for signing below.
                java.security.cert.Certificate certificate = keyStore.getCertificate(dai);
                Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);

                // Logs the native OsecCryptoUtils digest and the KmsUtils digest of the same
                // buffer as hex, one after the other.
                Log.d("MessageDigest", "build: \n" + KmsUtils.toHex(OsecCryptoUtils.osecMessageDigest(source)));
                messageDigestBase64 = KmsUtils.kmsMessageDigest(source, null);
                Log.d("MessageDigest", "build: \n" + KmsUtils.toHex(messageDigestBase64));


                // Signs the whole concatenated buffer, so the signature covers both the server
                // nonce and the serialized claim.
                byte[] signBytes = KmsUtils.generateSignature("EcKeyPairDai", source);
                if (signBytes != null) {
                    // The raw signature is wrapped by osecCmsSignaturePack before Base64 encoding,
                    // and that text is what goes into the EClaim.
                    signature = Base64.encodeToString(OsecCryptoUtils.osecCmsSignaturePack(signBytes),
                            Base64.NO_WRAP);
                    KmsLog.d(TAG, "GetDeviceList_request,String base64 send to server,sig: " + signature);
                } else {
                    KmsLog.ex(TAG, null, new Exception("signature is null"));
                    // A missing signature ends build() with null rather than an exception, so
                    // callers must check the result for null.
                    return null;
                }

            } catch (NoSuchAlgorithmException e) {
                KmsLog.ex(e);
            } catch (CertificateException e) {
                KmsLog.ex(e);
            } catch (KeyStoreException e) {
                KmsLog.ex(e);
            } catch (IOException e) {
                KmsLog.ex(e);
            }

            // This check only sees the field: a digest passed to setMessageDigestBase64 survives
            // if an exception stops the try block before the digest is computed.
            if (messageDigestBase64 == null || messageDigestBase64.length == 0) {
                throw new KmsArgumentException.InnerParameterException("Gen message digest is fail");
            }

            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
            } catch (KeyStoreException e) {
                KmsLog.ex(e);
            } catch (CertificateException e) {
                KmsLog.ex(e);
            } catch (NoSuchAlgorithmException e) {
                KmsLog.ex(e);
            } catch (IOException e) {
                KmsLog.ex(e);
            }


            // The EClaim pairs the plain claim with the Base64 signature, so the server receives
            // both only after decryption.
            reqGetDeviceListEClaim = OmkmsService.ReqGetDeviceListEClaim.newBuilder()
                    .setClaim(reqGetDeviceListClaim)
                    .setSig(signature)
                    .build();

            KmsLog.d(TAG, "GetDeviceList_request,String base64,claim: " + Base64.encodeToString(reqGetDeviceListClaim.toByteArray(),
                    Base64.NO_WRAP));

            // The certificate string is converted with the platform default charset. If
            // setCertCeString was never called, the null field makes this call throw.
            byte[] encryptedEClaim = OsecCryptoUtils.osecEciesEncryptWithCert(certCeString.getBytes(),
                    reqGetDeviceListEClaim.toByteArray());
            if (encryptedEClaim == null || encryptedEClaim.length == 0) {
                throw new KmsArgumentException.InnerParameterException("Ecies encrypt is fail");
            }
            KmsLog.d(TAG, "GetDeviceList_request,String base64,eclaim: " + Base64.encodeToString(encryptedEClaim,
                    Base64.NO_WRAP));

            // ByteString.copyFrom copies the ciphertext, so later changes to encryptedEClaim do
            // not affect the message.
            reqGetDeviceList = OmkmsService.ReqGetDeviceList.newBuilder()
                    .setEclaim(ByteString.copyFrom(encryptedEClaim, 0,
                            encryptedEClaim.length
                            )).build();


            // The constructor copies builder fields, including values derived above, into the new
            // request.
            return new KmsGetDeviceListRequest(this);
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder setCertCeString(String certCeString) {
            // Rejected here so that the encryption step in build() has certificate text to work
            // with.
            if (certCeString == null || certCeString.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("CertCe cannot be null or empty");
            }
            this.certCeString = certCeString;
            return this;
        }

        public Builder setClaimEncrypted(byte[] claimEncrypted) {
            this.claimEncrypted = claimEncrypted;
            return this;
        }

        public Builder setContext(Context context) {
            if (context == null) {
                throw new KmsArgumentException.InnerParameterException("Context cannot be null");
            }

            this.context = context;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            if (deviceId == null || deviceId.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("Device ID of Nimbus account cannot be null or empty");
            }

            this.deviceId = deviceId;
            return this;
        }

        /**
         * Replaced by the computed digest whenever the signing step reaches the digest call.
         */
        public Builder setMessageDigestBase64(byte[] messageDigestBase64) {
            this.messageDigestBase64 = messageDigestBase64;
            return this;
        }

        public Builder setNonceDeviceBase64(String nonceDeviceBase64) {
            if (nonceDeviceBase64 == null || nonceDeviceBase64.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("nonceDeviceBase64 cannot be null or empty");
            }

            this.nonceDeviceBase64 = nonceDeviceBase64;
            return this;
        }

        /**
         * Throws OutterParameterException, unlike the InnerParameterException used by the
         * device-side setters.
         */
        public Builder setNonceServerGetDeviceList(String nonceServerGetDeviceList) {
            // build() Base64-decodes this value, so it must be valid NO_WRAP Base64 text.
            if (nonceServerGetDeviceList == null || nonceServerGetDeviceList.isEmpty()) {
                throw new KmsArgumentException.OutterParameterException("Illegal request, nonceServerGetDeviceList is null or empty ");
            }

            this.nonceServerGetDeviceList = nonceServerGetDeviceList;
            return this;
        }

        public Builder setPrivateStringKeyDai(String privateStringKeyDai) {
            if (privateStringKeyDai == null || privateStringKeyDai.isEmpty()) {
                throw new KmsArgumentException.OutterParameterException("Private key Dai is null or empty,illegal request");
            }
            this.privateStringKeyDai = privateStringKeyDai;
            return this;
        }

        public Builder setReqGetDeviceList(OmkmsService.ReqGetDeviceList reqGetDeviceList) {
            this.reqGetDeviceList = reqGetDeviceList;
            return this;
        }

        /**
         * Overwritten by build(), which always constructs its own claim.
         */
        public Builder setReqGetDeviceListClaim(OmkmsService.ReqGetDeviceListClaim reqGetDeviceListClaim) {
            this.reqGetDeviceListClaim = reqGetDeviceListClaim;
            return this;
        }

        /**
         * Overwritten by build() with the claim and signature it produces.
         */
        public Builder setReqGetDeviceListEClaim(OmkmsService.ReqGetDeviceListEClaim reqGetDeviceListEClaim) {
            this.reqGetDeviceListEClaim = reqGetDeviceListEClaim;
            return this;
        }

        /**
         * Replaced in build() when signing returns bytes; otherwise this value remains.
         */
        public Builder setSignature(String signature) {
            this.signature = signature;
            return this;
        }

        public Builder setSsoid(String ssoid) {
            if (ssoid == null || ssoid.isEmpty()) {
                throw new KmsArgumentException.InnerParameterException("SsoId of Nimbus account cannot be null or empty");
            }

            this.ssoid = ssoid;
            return this;
        }
    }
}
