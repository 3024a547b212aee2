/* Memory fill for the memory test: each malloc(size) maps and touches size MB more and keeps it;
 * free() releases all of it. Blocks are mapped directly so that free returns them to the system. */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <sys/mman.h>

#define MB (1024 * 1024)

/* Each block starts with its own list link. */
struct block {
    struct block *next;
    size_t bytes;
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct block *head;
static jint held_mb;

/* Returns the MB now held, or -1 when the memory could not be had. */
JNIEXPORT jint JNICALL Java_com_example_memory_utli_MemOpUtils_malloc(JNIEnv *env, jclass clazz, jint size) {
    size_t bytes;
    struct block *b;
    jint held;

    if (size <= 0) {
        return -1;
    }
    bytes = (size_t) size * MB;
    b = mmap(NULL, bytes, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
    if (b == MAP_FAILED) {
        return -1;
    }
    /* touch every page so it is really held */
    memset(b, 1, bytes);
    b->bytes = bytes;

    pthread_mutex_lock(&lock);
    b->next = head;
    head = b;
    held_mb += size;
    held = held_mb;
    pthread_mutex_unlock(&lock);
    return held;
}

JNIEXPORT jint JNICALL Java_com_example_memory_utli_MemOpUtils_free(JNIEnv *env, jclass clazz) {
    struct block *b;

    pthread_mutex_lock(&lock);
    b = head;
    head = NULL;
    held_mb = 0;
    pthread_mutex_unlock(&lock);
    while (b != NULL) {
        struct block *next = b->next;
        munmap(b, b->bytes);
        b = next;
    }
    return 0;
}
