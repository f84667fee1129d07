// The native core of the wallet SDK: the JNI library "wallet" that NativeLib loads.
// It holds the document cache that Realm persists, and the device state kept in it.
package main

/*
#include <jni.h>

static jsize strLen(JNIEnv *e, jstring s) { return (*e)->GetStringLength(e, s); }
static void strRegion(JNIEnv *e, jstring s, jsize n, jchar *buf) { (*e)->GetStringRegion(e, s, 0, n, buf); }
static jstring newStr(JNIEnv *e, const jchar *s, jsize n) { return (*e)->NewString(e, s, n); }
*/
import "C"

import (
	"crypto/ed25519"
	"crypto/rand"
	"encoding/base64"
	"encoding/json"
	"fmt"
	"os"
	"strings"
	"time"
	"unicode/utf16"
	"unsafe"

	qrcode "github.com/skip2/go-qrcode"
)

const (
	deviceKeyID   = "device-key"
	didDocumentID = "did-document"
)

type document struct {
	id, content string
	ts          int64
}

var (
	cache           []document
	online, timeout int
	b64             = base64.RawURLEncoding
)

func main() {}

// JNI strings are copied as UTF-16, so characters outside the BMP survive.
func goString(env *C.JNIEnv, s C.jstring) string {
	n := C.strLen(env, s)
	buf := make([]uint16, n+1)
	C.strRegion(env, s, n, (*C.jchar)(unsafe.Pointer(&buf[0])))
	return string(utf16.Decode(buf[:n]))
}

func javaString(env *C.JNIEnv, s string) C.jstring {
	buf := append(utf16.Encode([]rune(s)), 0)
	return C.newStr(env, (*C.jchar)(unsafe.Pointer(&buf[0])), C.jsize(len(buf)-1))
}

func initialized() bool { return get(didDocumentID) != "" }

func jbool(b bool) C.jboolean {
	if b {
		return C.JNI_TRUE
	}
	return C.JNI_FALSE
}

func get(id string) string {
	for _, d := range cache {
		if d.id == id {
			return d.content
		}
	}
	return ""
}

func put(id, content string, ts int64) {
	for i := range cache {
		if cache[i].id == id {
			cache[i] = document{id, content, ts}
			return
		}
	}
	cache = append(cache, document{id, content, ts})
}

func property(doc, prop string) string {
	var m map[string]interface{}
	if json.Unmarshal([]byte(doc), &m) != nil {
		return ""
	}
	s, _ := m[prop].(string)
	return s
}

func toJSON(v interface{}) string {
	b, _ := json.Marshal(v)
	return string(b)
}

func privateKey() ed25519.PrivateKey {
	seed, _ := b64.DecodeString(get(deviceKeyID))
	return ed25519.NewKeyFromSeed(seed)
}

func fullDID() string { return property(get(didDocumentID), "id") }

func now() int64 { return time.Now().UnixMilli() }

//export Java_xyz_alvovik_sdk_wallet_NativeLib_initCGoCache
func Java_xyz_alvovik_sdk_wallet_NativeLib_initCGoCache(env *C.JNIEnv, _ C.jobject) {
	cache, online, timeout = nil, 0, 0
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_initCGoDevice
func Java_xyz_alvovik_sdk_wallet_NativeLib_initCGoDevice(env *C.JNIEnv, _ C.jobject, isOnline, t C.jint) C.jboolean {
	online, timeout = int(isOnline), int(t)
	if get(deviceKeyID) == "" {
		seed := make([]byte, ed25519.SeedSize)
		rand.Read(seed)
		put(deviceKeyID, b64.EncodeToString(seed), now())
	}
	return jbool(initialized())
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_qrEncodeCredential
func Java_xyz_alvovik_sdk_wallet_NativeLib_qrEncodeCredential(env *C.JNIEnv, _ C.jobject, payload C.jstring) C.jstring {
	png, _ := qrcode.Encode(goString(env, payload), qrcode.Medium, 256)
	return javaString(env, base64.StdEncoding.EncodeToString(png))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_createDidKeyRequest
func Java_xyz_alvovik_sdk_wallet_NativeLib_createDidKeyRequest(env *C.JNIEnv, _ C.jobject) C.jstring {
	public := privateKey().Public().(ed25519.PublicKey)
	return javaString(env, toJSON(map[string]string{"publicKey": b64.EncodeToString(public)}))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_extractJSONProperty
func Java_xyz_alvovik_sdk_wallet_NativeLib_extractJSONProperty(env *C.JNIEnv, _ C.jobject, doc, prop C.jstring) C.jstring {
	return javaString(env, property(goString(env, doc), goString(env, prop)))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_createDidDocument
func Java_xyz_alvovik_sdk_wallet_NativeLib_createDidDocument(env *C.JNIEnv, _ C.jobject, canonicalID, idDoc C.jstring) C.jstring {
	return javaString(env, toJSON(map[string]string{"id": "did:alvovik:" + goString(env, canonicalID),
		"publicKey": property(goString(env, idDoc), "publicKey")}))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_setDidDocument
func Java_xyz_alvovik_sdk_wallet_NativeLib_setDidDocument(env *C.JNIEnv, _ C.jobject, doc C.jstring) {
	put(didDocumentID, goString(env, doc), now())
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_isInitialized
func Java_xyz_alvovik_sdk_wallet_NativeLib_isInitialized(env *C.JNIEnv, _ C.jobject) C.jboolean {
	return jbool(initialized())
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_isCredentialValid
func Java_xyz_alvovik_sdk_wallet_NativeLib_isCredentialValid(env *C.JNIEnv, _ C.jobject, vc C.jstring) C.jboolean {
	parts := strings.Split(goString(env, vc), ".")
	issuer, err := b64.DecodeString(os.Getenv("ALVOVIK_ISSUER_KEY"))
	if len(parts) != 3 || err != nil || len(issuer) != ed25519.PublicKeySize {
		return C.JNI_FALSE
	}
	signature, err1 := b64.DecodeString(parts[2])
	payload, err2 := b64.DecodeString(parts[1])
	if err1 != nil || err2 != nil || !ed25519.Verify(issuer, []byte(parts[0]+"."+parts[1]), signature) {
		return C.JNI_FALSE
	}
	did := fullDID()
	return jbool(did != "" && property(string(payload), "sub") == did)
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_getFullDID
func Java_xyz_alvovik_sdk_wallet_NativeLib_getFullDID(env *C.JNIEnv, _ C.jobject) C.jstring {
	return javaString(env, fullDID())
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_createRedeemRequestBody
func Java_xyz_alvovik_sdk_wallet_NativeLib_createRedeemRequestBody(env *C.JNIEnv, _ C.jobject) C.jstring {
	did, ts := fullDID(), fmt.Sprint(now())
	signature := ed25519.Sign(privateKey(), []byte(did+"|"+ts))
	return javaString(env, toJSON(map[string]string{"did": did, "ts": ts, "signature": b64.EncodeToString(signature)}))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_extractCredentialFromRedeemResponse
func Java_xyz_alvovik_sdk_wallet_NativeLib_extractCredentialFromRedeemResponse(env *C.JNIEnv, _ C.jobject, res C.jstring) C.jstring {
	return javaString(env, property(goString(env, res), "credential"))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_apiURL
func Java_xyz_alvovik_sdk_wallet_NativeLib_apiURL(env *C.JNIEnv, _ C.jobject) C.jstring {
	url := os.Getenv("ALVOVIK_API_URL")
	if url == "" {
		url = "https://api.alvovik.xyz"
	}
	return javaString(env, url)
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_addToCGoCache
func Java_xyz_alvovik_sdk_wallet_NativeLib_addToCGoCache(env *C.JNIEnv, _ C.jobject, id, content C.jstring, ts C.jlong) {
	put(goString(env, id), goString(env, content), int64(ts))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheSize
func Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheSize(env *C.JNIEnv, _ C.jobject) C.jint {
	return C.jint(len(cache))
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheItemId
func Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheItemId(env *C.JNIEnv, _ C.jobject, idx C.jint) C.jstring {
	return javaString(env, cache[idx].id)
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheItemContent
func Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheItemContent(env *C.JNIEnv, _ C.jobject, idx C.jint) C.jstring {
	return javaString(env, cache[idx].content)
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheItemTs
func Java_xyz_alvovik_sdk_wallet_NativeLib_getCGoCacheItemTs(env *C.JNIEnv, _ C.jobject, idx C.jint) C.jlong {
	return C.jlong(cache[idx].ts)
}

//export Java_xyz_alvovik_sdk_wallet_NativeLib_debugCGoStatus
func Java_xyz_alvovik_sdk_wallet_NativeLib_debugCGoStatus(env *C.JNIEnv, _ C.jobject) C.jstring {
	return javaString(env, toJSON(map[string]interface{}{"initialized": initialized(),
		"online": online, "timeout": timeout, "cacheSize": len(cache), "did": fullDID()}))
}
