/*
 * Stand-in for the native browser's side of the XForms connector: the library
 * "xclient" that JNIConnector and JNICLogger load and whose native methods the
 * connector declares. It is a plain host stand-in, not the browser: it never
 * touches the network. Every URL (omc://host/path, http://host/path, file:path
 * or a plain path) maps to the file ROOT/path, the query and fragment cut off.
 *
 * Settings (a system property, else an environment variable, else the default):
 *   xclient.root     / XCLIENT_ROOT      where URLs are read from (default ".")
 *   xclient.out      / XCLIENT_OUT       where written files go: output streams,
 *                                        submissions, saved instances (default:
 *                                        the root); reads look here first
 *   xclient.online   / XCLIENT_ONLINE    "false", "0" or "offline": offline
 *                                        (default online)
 *   xclient.loglevel / XCLIENT_LOGLEVEL  JNICLogger messages up to this severity
 *                                        go to stderr (default 5, warnings)
 *
 * Layout under OUT: submitted/<path of the action> holds a submitted node (the
 * stand-in server answers with what was submitted); saved/<app>/<name>.xml a
 * saved instance (app "default" when none is given). Cached forms are
 * <app>/<name> under OUT or ROOT. Nodes are serialised by calling back into
 * Java (javax.xml.transform). The mid-tier values of deployNativeResource are
 * not used: the deployed address of a link is the local file it maps to.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <limits.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#include "oracle_xclient_connector_JNICLogger.h"
#include "oracle_xclient_connector_JNIConnector.h"
#include "oracle_xclient_connector_JNIOutputStream.h"
#include "oracle_xclient_connector_JNIStream.h"
#include "oracle_xclient_connector_JNISubmit.h"
#include "oracle_xclient_connector_renderer_LinkRewriter.h"

/** An open stream, input or output, known by the Java object's toString(). */
typedef struct strm {
  char *id, *url;
  FILE *f;
  struct strm *next;
} strm;

static strm *streams = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/** A setting: system property, else environment variable, else default. */
static void setting(JNIEnv *env, const char *prop, const char *var, const char *def, char *out)
{
  jclass sys = (*env)->FindClass(env, "java/lang/System");
  jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
  jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, prop));
  const char *s = NULL;
  if (v != NULL)
    s = (*env)->GetStringUTFChars(env, v, NULL);
  else if (getenv(var) != NULL)
    s = getenv(var);
  snprintf(out, PATH_MAX, "%s", s != NULL && *s ? s : def);
  if (v != NULL)
    (*env)->ReleaseStringUTFChars(env, v, s);
}

static int online(JNIEnv *env)
{
  char v[PATH_MAX];
  setting(env, "xclient.online", "XCLIENT_ONLINE", "true", v);
  return strcmp(v, "false") && strcmp(v, "0") && strcmp(v, "offline");
}

static char *str(JNIEnv *env, jstring s)  /* malloc'd copy, NULL for null */
{
  if (s == NULL) return NULL;
  const char *c = (*env)->GetStringUTFChars(env, s, NULL);
  char *r = strdup(c);
  (*env)->ReleaseStringUTFChars(env, s, c);
  return r;
}

static void throwIO(JNIEnv *env, const char *cls, const char *fmt, const char *a)
{
  char msg[2 * PATH_MAX];
  snprintf(msg, sizeof msg, fmt, a);
  (*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/** The path a URL maps to, relative to the root: scheme and host, query and fragment cut off. */
static void rel_of(const char *url, char *rel)
{
  const char *p = strstr(url, "://");
  if (p != NULL) {
    p = strchr(p + 3, '/');
    if (p == NULL) p = "";
  } else if (strncmp(url, "file:", 5) == 0) {
    p = url + 5;
  } else {
    p = url;
  }
  while (*p == '/') p++;
  size_t n = strcspn(p, "?#");
  snprintf(rel, PATH_MAX, "%.*s", (int)n, p);
  if (n == 0 || rel[n - 1] == '/')
    strncat(rel, "index.xml", PATH_MAX - n - 1);
}

/** The file to read for a path relative to the root: under OUT if there, else under ROOT. */
static void read_path(JNIEnv *env, const char *rel, char *path)
{
  char dir[PATH_MAX];
  struct stat st;
  setting(env, "xclient.root", "XCLIENT_ROOT", ".", dir);
  setting(env, "xclient.out", "XCLIENT_OUT", dir, path);
  snprintf(path + strlen(path), PATH_MAX - strlen(path), "/%s", rel);
  if (stat(path, &st) != 0)
    snprintf(path, PATH_MAX, "%s/%s", dir, rel);
}

/** The file to write for a path relative to the root, under OUT, its directories made. */
static void write_path(JNIEnv *env, const char *rel, char *path)
{
  char dir[PATH_MAX];
  setting(env, "xclient.root", "XCLIENT_ROOT", ".", dir);
  setting(env, "xclient.out", "XCLIENT_OUT", dir, path);
  snprintf(path + strlen(path), PATH_MAX - strlen(path), "/%s", rel);
  for (char *s = strchr(path + 1, '/'); s != NULL; s = strchr(s + 1, '/')) {
    *s = 0;
    mkdir(path, 0777);
    *s = '/';
  }
}

static int exists(JNIEnv *env, const char *rel, char *path)
{
  struct stat st;
  read_path(env, rel, path);
  return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

static void add(const char *id, const char *url, FILE *f)
{
  strm *s = malloc(sizeof *s);
  s->id = strdup(id);
  s->url = strdup(url);
  s->f = f;
  pthread_mutex_lock(&lock);
  s->next = streams;
  streams = s;
  pthread_mutex_unlock(&lock);
}

static strm *find(JNIEnv *env, jstring jid)
{
  strm *s;
  const char *id = (*env)->GetStringUTFChars(env, jid, NULL);
  pthread_mutex_lock(&lock);
  for (s = streams; s != NULL && strcmp(s->id, id) != 0; s = s->next)
    ;
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseStringUTFChars(env, jid, id);
  return s;
}

static strm *find_open(JNIEnv *env, jstring jid)
{
  strm *s = find(env, jid);
  if (s != NULL && s->f != NULL)
    return s;
  throwIO(env, "java/io/IOException", "%s", "xclient: stream is not open");
  return NULL;
}

/** Closes the file; the stream stays known by its id, so that its URL can still be asked for. */
static void close_stream(JNIEnv *env, jstring jid)
{
  strm *s = find(env, jid);
  pthread_mutex_lock(&lock);
  if (s != NULL && s->f != NULL) {
    fclose(s->f);
    s->f = NULL;
  }
  pthread_mutex_unlock(&lock);
}

/** Serialises a DOM node into a file through javax.xml.transform; 0 on success. */
static int serialise(JNIEnv *env, jobject node, const char *path)
{
  jclass tfc = (*env)->FindClass(env, "javax/xml/transform/TransformerFactory");
  jobject tf = (*env)->CallStaticObjectMethod(env, tfc,
      (*env)->GetStaticMethodID(env, tfc, "newInstance", "()Ljavax/xml/transform/TransformerFactory;"));
  jobject t = (*env)->CallObjectMethod(env, tf,
      (*env)->GetMethodID(env, tfc, "newTransformer", "()Ljavax/xml/transform/Transformer;"));
  if ((*env)->ExceptionCheck(env)) return -1;
  jclass dsc = (*env)->FindClass(env, "javax/xml/transform/dom/DOMSource");
  jobject src = (*env)->NewObject(env, dsc,
      (*env)->GetMethodID(env, dsc, "<init>", "(Lorg/w3c/dom/Node;)V"), node);
  jclass fosc = (*env)->FindClass(env, "java/io/FileOutputStream");
  jobject fos = (*env)->NewObject(env, fosc,
      (*env)->GetMethodID(env, fosc, "<init>", "(Ljava/lang/String;)V"), (*env)->NewStringUTF(env, path));
  if ((*env)->ExceptionCheck(env)) return -1;
  jclass resc = (*env)->FindClass(env, "javax/xml/transform/stream/StreamResult");
  jobject res = (*env)->NewObject(env, resc,
      (*env)->GetMethodID(env, resc, "<init>", "(Ljava/io/OutputStream;)V"), fos);
  (*env)->CallVoidMethod(env, t, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, t), "transform",
      "(Ljavax/xml/transform/Source;Ljavax/xml/transform/Result;)V"), src, res);
  jthrowable ex = (*env)->ExceptionOccurred(env);
  (*env)->ExceptionClear(env);
  (*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, fosc, "close", "()V"));
  if (ex != NULL) (*env)->Throw(env, ex);
  return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* ---- JNICLogger ---- */

JNIEXPORT void JNICALL Java_oracle_xclient_connector_JNICLogger_logMessageWrapper
  (JNIEnv *env, jclass cls, jint severity, jstring message)
{
  char lv[PATH_MAX];
  setting(env, "xclient.loglevel", "XCLIENT_LOGLEVEL", "5", lv);
  if (severity > atoi(lv)) return;
  char *m = str(env, message);
  fprintf(stderr, "xclient[%d] %s\n", (int)severity, m != NULL ? m : "null");
  fflush(stderr);
  free(m);
}

/* ---- JNIStream: reads the file a URL maps to ---- */

JNIEXPORT void JNICALL Java_oracle_xclient_connector_JNIStream_open
  (JNIEnv *env, jobject self, jstring jurl, jstring jid)
{
  char rel[PATH_MAX], path[PATH_MAX];
  char *url = str(env, jurl), *id = str(env, jid);
  FILE *f = NULL;
  if (url != NULL) {
    rel_of(url, rel);
    read_path(env, rel, path);
    f = fopen(path, "rb");
  }
  if (f == NULL) {
    char msg[PATH_MAX];
    snprintf(msg, sizeof msg, "xclient: cannot open %s, HTTP Error Code 404", url != NULL ? url : "null");
    throwIO(env, "java/io/IOException", "%s", msg);
  } else {
    add(id, url, f);
  }
  free(url);
  free(id);
}

JNIEXPORT jint JNICALL Java_oracle_xclient_connector_JNIStream_readNative
  (JNIEnv *env, jobject self, jbyteArray b, jstring jid)
{
  strm *s = find_open(env, jid);
  if (s == NULL) return -1;
  jsize len = (*env)->GetArrayLength(env, b);
  jbyte *buf = malloc(len > 0 ? len : 1);
  size_t n = fread(buf, 1, len, s->f);
  (*env)->SetByteArrayRegion(env, b, 0, (jsize)n, buf);
  free(buf);
  if (n == 0 && ferror(s->f)) {
    throwIO(env, "java/io/IOException", "xclient: read error on %s", s->url);
    return -1;
  }
  return n == 0 && len > 0 ? -1 : (jint)n;
}

JNIEXPORT void JNICALL Java_oracle_xclient_connector_JNIStream_nativeClose
  (JNIEnv *env, jobject self, jstring jid)
{
  close_stream(env, jid);
}

JNIEXPORT jboolean JNICALL Java_oracle_xclient_connector_JNIStream_nativeIsOneTimeRead
  (JNIEnv *env, jobject self, jstring jid)
{
  strm *s = find(env, jid);
  return s != NULL && strchr(s->url, '?') != NULL;  /* a query's answer is read once */
}

JNIEXPORT jint JNICALL Java_oracle_xclient_connector_JNIStream_nativeGetErrorCode
  (JNIEnv *env, jobject self, jstring jid)
{
  return find(env, jid) != NULL ? 200 : 404;
}

JNIEXPORT jstring JNICALL Java_oracle_xclient_connector_JNIStream_getNativeURL
  (JNIEnv *env, jobject self, jstring jid)
{
  strm *s = find(env, jid);
  return s != NULL ? (*env)->NewStringUTF(env, s->url) : NULL;
}

/* ---- JNIOutputStream: writes the file a URL maps to, under OUT ---- */

JNIEXPORT void JNICALL Java_oracle_xclient_connector_JNIOutputStream_open
  (JNIEnv *env, jobject self, jstring jurl, jstring jid)
{
  char rel[PATH_MAX], path[PATH_MAX];
  char *url = str(env, jurl), *id = str(env, jid);
  FILE *f = NULL;
  if (url != NULL) {
    rel_of(url, rel);
    write_path(env, rel, path);
    f = fopen(path, "ab");
  }
  if (f == NULL)
    throwIO(env, "java/io/IOException", "xclient: cannot write to %s", url != NULL ? url : "null");
  else
    add(id, url, f);
  free(url);
  free(id);
}

static jint write_section(JNIEnv *env, jbyteArray b, jstring jid, jint off, jint len)
{
  strm *s = find_open(env, jid);
  if (s == NULL) return -1;
  jbyte *buf = (*env)->GetByteArrayElements(env, b, NULL);
  size_t n = fwrite(buf + off, 1, len, s->f);
  (*env)->ReleaseByteArrayElements(env, b, buf, JNI_ABORT);
  if (n != (size_t)len)
    throwIO(env, "java/io/IOException", "xclient: write error on %s", s->url);
  return (jint)n;
}

JNIEXPORT jint JNICALL Java_oracle_xclient_connector_JNIOutputStream_writeNative
  (JNIEnv *env, jobject self, jbyteArray b, jstring jid)
{
  return write_section(env, b, jid, 0, (*env)->GetArrayLength(env, b));
}

JNIEXPORT jint JNICALL Java_oracle_xclient_connector_JNIOutputStream_writeNativeSection
  (JNIEnv *env, jobject self, jbyteArray b, jstring jid, jint off, jint len)
{
  return write_section(env, b, jid, off, len);
}

JNIEXPORT void JNICALL Java_oracle_xclient_connector_JNIOutputStream_emptyNative
  (JNIEnv *env, jobject self, jstring jid)
{
  strm *s = find_open(env, jid);
  if (s != NULL && (fflush(s->f) != 0 || ftruncate(fileno(s->f), 0) != 0))
    throwIO(env, "java/io/IOException", "xclient: cannot empty %s", s->url);
}

JNIEXPORT void JNICALL Java_oracle_xclient_connector_JNIOutputStream_nativeClose
  (JNIEnv *env, jobject self, jstring jid)
{
  close_stream(env, jid);
}

/* ---- JNIConnector ---- */

JNIEXPORT jboolean JNICALL Java_oracle_xclient_connector_JNIConnector_onlineStatus
  (JNIEnv *env, jclass cls)
{
  return online(env) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_oracle_xclient_connector_JNIConnector_getXClientHome
  (JNIEnv *env, jclass cls)
{
  char dir[PATH_MAX], abs[PATH_MAX];
  setting(env, "xclient.root", "XCLIENT_ROOT", ".", dir);
  return (*env)->NewStringUTF(env, realpath(dir, abs) != NULL ? abs : dir);
}

/** The saved instance NAME of APP (of any application when ALL): its path relative to the root, or 0. */
static int find_saved(JNIEnv *env, const char *app, const char *name, int all, char *rel)
{
  char path[PATH_MAX], dirs[2][PATH_MAX];
  snprintf(rel, PATH_MAX, "saved/%s/%s.xml", app != NULL ? app : "default", name);
  if (exists(env, rel, path)) return 1;
  if (!all) return 0;
  setting(env, "xclient.root", "XCLIENT_ROOT", ".", dirs[1]);
  setting(env, "xclient.out", "XCLIENT_OUT", dirs[1], dirs[0]);
  for (int k = 0; k < 2; k++) {  /* OUT, then ROOT */
    strncat(dirs[k], "/saved", PATH_MAX - strlen(dirs[k]) - 1);
    DIR *d = opendir(dirs[k]);
    struct dirent *e;
    int found = 0;
    while (d != NULL && !found && (e = readdir(d)) != NULL) {
      snprintf(rel, PATH_MAX, "saved/%s/%s.xml", e->d_name, name);
      found = e->d_name[0] != '.' && exists(env, rel, path);
    }
    if (d != NULL) closedir(d);
    if (found) return 1;
  }
  return 0;
}

JNIEXPORT jboolean JNICALL Java_oracle_xclient_connector_JNIConnector_checkSavedStatus
  (JNIEnv *env, jobject self, jstring jname)
{
  char rel[PATH_MAX], *name = str(env, jname);
  int r = name != NULL && find_saved(env, NULL, name, 1, rel);
  free(name);
  return r ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_oracle_xclient_connector_JNIConnector_getNativeInstanceURL
  (JNIEnv *env, jclass cls, jstring jurl, jstring japp, jboolean isform, jboolean all)
{
  char rel[PATH_MAX], path[PATH_MAX], *url = str(env, jurl), *app = str(env, japp);
  int found;
  if (isform) {  /* a cached form: APP/URL */
    snprintf(rel, PATH_MAX, "%s%s%s", app != NULL ? app : "", app != NULL ? "/" : "", url);
    found = exists(env, rel, path);
  } else {       /* a saved instance */
    found = find_saved(env, app, url, all, rel);
  }
  free(url);
  free(app);
  return found ? (*env)->NewStringUTF(env, rel) : NULL;
}

/* ---- JNISubmit ---- */

JNIEXPORT jstring JNICALL Java_oracle_xclient_connector_JNISubmit_nativeSave
  (JNIEnv *env, jclass cls, jstring juri, jstring jurl, jstring japp, jstring jinst,
   jint browserId, jobject instance, jobject doc)
{
  char rel[PATH_MAX], path[PATH_MAX], name[PATH_MAX];
  char *uri = str(env, juri), *url = str(env, jurl), *app = str(env, japp), *inst = str(env, jinst);
  if (inst != NULL) {
    snprintf(name, PATH_MAX, "%s", inst);
  } else {       /* a new instance is named after its form */
    const char *b = url != NULL ? strrchr(url, '/') : NULL;
    snprintf(name, PATH_MAX, "%s", b != NULL ? b + 1 : url != NULL ? url : "instance");
    name[strcspn(name, ".?#")] = 0;
  }
  if (uri != NULL)
    rel_of(uri, rel);
  else
    snprintf(rel, PATH_MAX, "saved/%s/%s.xml", app != NULL ? app : "default", name);
  write_path(env, rel, path);
  int r = serialise(env, instance, path);
  if (r == 0 && doc != NULL) {  /* a one-time read form cannot be fetched again: keep it */
    char *dot = strrchr(path, '.');
    strcpy(dot != NULL && dot > strrchr(path, '/') ? dot : path + strlen(path), ".xforms");
    r = serialise(env, doc, path);
  }
  if (r == 0) fprintf(stderr, "xclient: saved instance %s to %s\n", name, path);
  free(uri); free(url); free(app); free(inst);
  return r == 0 ? (*env)->NewStringUTF(env, name) : NULL;
}

JNIEXPORT jobject JNICALL Java_oracle_xclient_connector_JNISubmit_nativeSubmit
  (JNIEnv *env, jobject self, jstring jaction, jint method, jstring jcur, jstring jinst,
   jstring japp, jobject node, jboolean isLoadSubmit, jint offline)
{
  static const char *methods[] = { "GET", "POST", "PUT", "FORM-DATA-POST" };
  jclass prc = (*env)->FindClass(env, "oracle/xclient/connector/PostResult");
  jobject pr = (*env)->NewObject(env, prc, (*env)->GetMethodID(env, prc, "<init>", "()V"));
  char rel[PATH_MAX], path[PATH_MAX], *action = str(env, jaction);
  int failure = 0, http = 0;
  if (!online(env)) {
    failure = 1;                                  /* NOT_ONLINE */
  } else if (action == NULL || *action == 0) {
    failure = 4; http = 400;                      /* CONSTRUCT_POSTINFO_FAILTURE */
  } else if (node == NULL) {
    failure = 3; http = 400;                      /* EMPTY_INSTANCE_DATA */
  } else {
    snprintf(rel, PATH_MAX, "submitted/");
    rel_of(action, rel + 10);
    write_path(env, rel, path);
    fprintf(stderr, "xclient: %s %s -> %s\n",
            method >= 0 && method < 4 ? methods[method] : "?", action, path);
    if (serialise(env, node, path) != 0) {
      (*env)->ExceptionDescribe(env);
      (*env)->ExceptionClear(env);
      failure = 5; http = 500;                    /* TRANSPORT_SUBMIT_FAILURE */
    } else {                                      /* the answer: what was submitted, at its query */
      const char *q = strchr(action, '?');
      strncat(rel, q != NULL ? q : "", PATH_MAX - strlen(rel) - 1);
      (*env)->SetObjectField(env, pr, (*env)->GetFieldID(env, prc, "fileurl", "Ljava/lang/String;"),
                             (*env)->NewStringUTF(env, rel));
    }
  }
  (*env)->SetBooleanField(env, pr, (*env)->GetFieldID(env, prc, "success", "Z"), failure == 0);
  (*env)->SetIntField(env, pr, (*env)->GetFieldID(env, prc, "failureCode", "I"), failure);
  (*env)->SetIntField(env, pr, (*env)->GetFieldID(env, prc, "httpCode", "I"), http);
  free(action);
  return pr;
}

/* ---- LinkRewriter ---- */

JNIEXPORT jstring JNICALL Java_oracle_xclient_connector_renderer_LinkRewriter_deployNativeResource
  (JNIEnv *env, jclass cls, jstring jlink, jstring japp, jboolean addProtocol, jstring jmturi, jstring jmtqp)
{
  char rel[PATH_MAX], path[PATH_MAX], abs[PATH_MAX], addr[PATH_MAX + 8];
  char *link = str(env, jlink);
  rel_of(link, rel);
  if (!exists(env, rel, path) || realpath(path, abs) == NULL) {
    throwIO(env, "java/lang/Exception", "xclient: cannot deploy %s: no such resource", link);
    free(link);
    return NULL;
  }
  snprintf(addr, sizeof addr, "%s%s", addProtocol ? "file://" : "", abs);
  free(link);
  return (*env)->NewStringUTF(env, addr);
}
