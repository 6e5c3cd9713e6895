/*
 * Issues and reads HMAC-SHA256 signed JWT access tokens for thing entities, all keyed by
 * ThingConstant.ACCESS_TOKEN_KEY. generateJwtToken turns a parameter map into string claims and
 * adds issue time, issuer and a seven-day expiry. checkToken and getParamsFromToken verify a token
 * the same way: the first returns pass or fail, the second returns its claims as a map.
 */
package com.lanrilor.iiot.apps.thing.common;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtUtils {

    private static final Logger logger = LoggerFactory.getLogger(JwtUtils.class);

    public static String generateJwtToken(Map<String, Object> params) {
        JWTCreator.Builder jwtBuilder = JWT.create();

        Map<String, Object> headers = new HashMap<>();
        headers.put("type", "jwt");
        headers.put("alg", "hs256");

        JWTCreator.Builder builder = jwtBuilder.withHeader(headers);
        // Entries with null values are skipped, and every other value is stored as its toString()
        // text, so numbers come back as strings.
        for(String key : params.keySet()) {
            if(params.get(key) != null) {
                builder.withClaim(key, params.get(key).toString());
            }
        }

        // The expiry adds 60*60*24*7*1000 = 604,800,000 ms, seven days, which still fits in an
        // int.
        String token = builder
                .withIssuedAt(new Date(System.currentTimeMillis()))  //设置签发日期
                .withIssuer("IIOT")  // 设置签发人
                .withExpiresAt(new Date(System.currentTimeMillis() + (60 * 60 * 24 * 7 * 1000)))  // 设置过期时间：以毫秒为单位，1小时就是 60 * 60 * 1000
                .sign(Algorithm.HMAC256(ThingConstant.ACCESS_TOKEN_KEY));

        logger.info("物实体生成接入token完毕，参数:{}: token:{}");

        return token;

    }

    public static Boolean checkToken(String token) {
        // No issuer is required here, so any token signed with the same key passes.
        JWTVerifier require = JWT.require(Algorithm.HMAC256(ThingConstant.ACCESS_TOKEN_KEY)).build();
        DecodedJWT decode = null;
        try {
            decode = require.verify(token);
        } catch (Exception e) {
            return false;
        }

        Map<String, Claim> claims = decode.getClaims();
        if(claims == null) return false;

        return true;
    }

    public static Map<String, Object> getParamsFromToken(String token) {

        long startTime = System.currentTimeMillis();

        JWTVerifier require = JWT.require(Algorithm.HMAC256(ThingConstant.ACCESS_TOKEN_KEY)).build();
        DecodedJWT decode = null;
        try {
            decode = require.verify(token);
        } catch (Exception e) {
            // An empty map, not null, marks a token that failed verification.
            return new HashMap<>();
        }

        Map<String, Claim> claims = decode.getClaims();
        if(claims == null) return new HashMap<>();

        Map<String, Object> resultMap = new HashMap<>();
        // Non-string claims such as the numeric iat and exp may map to null through asString().
        claims.forEach((k, v) -> resultMap.put(k, v.asString()));
        long endTime = System.currentTimeMillis();

        logger.info("解析token耗时:{}", (endTime-startTime));

        return resultMap;

    }

}
