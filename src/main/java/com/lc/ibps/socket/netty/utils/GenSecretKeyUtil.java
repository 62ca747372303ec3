/*
 * Produces MD5 hex digests. Three of the four methods salt the input with a fixed suffix, the
 * current time and a random UUID, so they give a different value on each call, even for the same
 * input. md5 alone is deterministic. A null input throws at concat.
 */
package com.lc.ibps.socket.netty.utils;

import cn.hutool.core.codec.Base64;
import cn.hutool.core.date.SystemClock;
import cn.hutool.core.lang.UUID;
import cn.hutool.crypto.digest.DigestAlgorithm;
import cn.hutool.crypto.digest.Digester;

import com.lc.ibps.base.core.util.string.StringUtil;

public class GenSecretKeyUtil {

    /**
     * 私钥
     */
    private final static String PRIVATE_KEY = "LC_PK";
    /**
     * 前端token
     */
    private final static String TOKEN_KEY = "LC_TK";
     /**
     * 共享密钥
     */
    private final static String ACCESS_TOKEN = "LC_AT";

    /**
     * 生成access_token
     * @param val token
     */
    public static String genAccessToken(String val){
        String str = val.concat(ACCESS_TOKEN);
        Digester md5 = new Digester(DigestAlgorithm.MD5);
        // The result is 32 hex characters.
        return md5.digestHex(StringUtil.build(str, SystemClock.now(), UUID.randomUUID()));
    }

    /**
     * 生成密钥
     */
    public static String genSecretKey(String val){
        String str = val.concat(PRIVATE_KEY);
        Digester md5 = new Digester(DigestAlgorithm.MD5);
        // Base64 of the 32-character hex string gives a 44-character key.
        return Base64.encode(md5.digestHex(StringUtil.build(str, SystemClock.now(), UUID.randomUUID())));
    }

    /**
     * 生成token
     */
    public static String genToken(String val){
        // Here the salt is joined by plain concat, in the same order: suffix, timestamp, UUID.
        String str = val.concat(TOKEN_KEY).concat(Long.toString(SystemClock.now())).concat(UUID.randomUUID().toString());
        Digester md5 = new Digester(DigestAlgorithm.MD5);
        return md5.digestHex(str);
    }

    /**
     * md5加密
     */
    public static String md5(String val){
        Digester md5 = new Digester(DigestAlgorithm.MD5);
        return md5.digestHex(val);
    }
}
