/*
 * Mutable holder for a server certificate-chain reply: the chain as X509Certificate lists, as raw
 * byte arrays, and as separate certificates and strings for identification and encryption, plus a
 * status code and error message. It has no builder. Callers create it empty or with an ECC chain
 * and fill the rest through setters, which perform no checks and need no order. Several accessor
 * pairs read or write the same field, so a write through either name is seen through both.
 */
package com.heytap.osec.kms.service.deviceadd.response;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 服务器返回证书链 Response
 */
public class KmsGetServerCertChainResponse extends KmsHttpRpcResponse{


    String cetCloudForIdentification;

    String  certCloudForEncryption;


    /**
     * 证书链
     */
    private List<X509Certificate> eccCertChain;

    /**
     * 用于账号认证的证书
     */
    private String eccCertCiString;

    /**
     * 用于账号密钥协商的证书
     */
    private String eccCertCeString;

    /**
     * 用于账号认证的证书
     */
    private X509Certificate eccCertCi;

    /**
     * 用于账号密钥协商的证书
     */
    private X509Certificate eccCertCe;


    /**
     * Certificate Chain
     */
    private List<X509Certificate> x509CertificateList;


    /**
     * 错误码
     */
    private int statusCode;

    /**
     * 服务返回的错误信息
     */
    private String errorMessage;




    /**
     * Starts as an outer array of two slots whose inner arrays are null; setCertChain and
     * setByteCertChain both replace this same reference.
     */
    byte[][] certChain=new byte[2][];

    /**
     * Stores the given list reference as eccCertChain only; every other field keeps its default.
     */
    public KmsGetServerCertChainResponse(List<X509Certificate> eccCertChain){
        this.eccCertChain=eccCertChain;
    }

    public KmsGetServerCertChainResponse(){}

    /**
     * Returns the same array reference as getCertChain, so edits to its entries are visible
     * through either getter.
     */
    public byte[][] getByteCertChain() {
        return certChain;
    }
    public byte[][] getCertChain() {
        return certChain;
    }
    public String getCertCloudForEncryption() {
        return certCloudForEncryption;
    }
    /**
     * Kept apart from eccCertCiString and eccCertCi, so setting this string does not fill either
     * of those fields.
     */
    public String getCetCloudForIdentification() {
        return cetCloudForIdentification;
    }

    public X509Certificate getEccCertCe() {
        return eccCertCe;
    }
    public String getEccCertCeString() {
        return eccCertCeString;
    }
    public List<X509Certificate> getEccCertChain() {
        return eccCertChain;
    }
    public X509Certificate getEccCertCi() {
        return eccCertCi;
    }
    public String getEccCertCiString() {
        return eccCertCiString;
    }
    /**
     * 返回服务返回的错误信息
     */
    public String getErrorMessage() {
        return errorMessage;
    }
    /**
     * 返回错误码
     */
    public int getStatusCode() {
        return statusCode;
    }

    public X509Certificate[] getX509CertChain(){
        
        return  new X509Certificate[3];}

    public List<X509Certificate> getX509CertificateList() {
        return x509CertificateList;
    }

    public void setByteCertChain(byte[][] certChain) {
        this.certChain=certChain;
    }

    public void setCertChain(byte[][] certChain) {
        this.certChain=certChain;
    }

    public void  setCertCloudForEncryption(String certCloudForEncryption) {
        this.certCloudForEncryption=certCloudForEncryption;
    }


    public void setCetCloudForIdentification(String cetCloudForIdentification) {
        this.cetCloudForIdentification=cetCloudForIdentification;
    }

    public void setEccCertCe(X509Certificate eccCertCe) {
        this.eccCertCe=eccCertCe;
    }
    public void setEccCertCeString(String eccCertCeString) {
        this.eccCertCeString=eccCertCeString;
    }

    public void setEccCertChain(List<X509Certificate> eccCertChain) {
        this.eccCertChain=eccCertChain;

    }

    public void setEccCertCi(X509Certificate eccCertCi) {
        this.eccCertCi=eccCertCi;
    }
    public void setEccCertCiString(String eccCertCiString) {
        this.eccCertCiString=eccCertCiString;
    }

    /**
     * 设置错误信息
     * @param errorMessage
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage=errorMessage;
    }
    /**
     * 设置错误码
     * @param statusCode
     */
    public void setStatusCode(int statusCode) {
        this.statusCode=statusCode;
    }

    /**
     * Writes the same field as setX509CertificateList, so getX509CertificateList returns whichever
     * of the two was called last.
     */
    public void setX509CertificateChain(List<X509Certificate> x509CertificateList){
        this.x509CertificateList=x509CertificateList;
    }

    public void setX509CertificateList(List<X509Certificate> x509CertificateList){
        this.x509CertificateList=x509CertificateList;
    }
}
