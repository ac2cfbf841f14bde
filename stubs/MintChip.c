/*
 * Stand-in for libMintChip.so, the native driver of the MintChip card, which can't be had here.
 * It gives MintChip.java its seven native methods and keeps the card as files in the chip folder,
 * read and written on every call, so that a card outlasts a process:
 *   mintchip.info            the 27-byte record that MintChipInfo and MintChipStatus read; whoever
 *                            sets up a card writes it, this stand-in never makes one
 *   credit.log, debit.log    27-byte records in LogEntry's layout
 *   last.debit               the last value block this card made
 * The TAC and the signature of a value block are a plain digest of its fields, standing in for the
 * card's cryptography. Any file error returns 0, which MintChip.java reads as no communication.
 */
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <string.h>

#define INFO_SIZE 27
#define RECORD_SIZE 27
#define VALUE_SIZE 202
#define CERT_SIZE 512

/* Offsets in mintchip.info */
#define INFO_CURRENCY 8
#define INFO_BALANCE 9
#define INFO_CREDIT_COUNT 12
#define INFO_DEBIT_COUNT 14
#define INFO_CREDIT_LEFT 16
#define INFO_DEBIT_LEFT 18
#define INFO_MAX_CREDIT 20
#define INFO_MAX_DEBIT 23
#define INFO_VERSION 26

/* Offsets of the field data in a value block, each field an OCTET STRING */
#define VALUE_PAYER 8
#define VALUE_PAYEE 18
#define VALUE_CURRENCY 28
#define VALUE_AMOUNT 31
#define VALUE_CHALLENGE 36
#define VALUE_TIME 42
#define VALUE_TAC 47
#define VALUE_SIGNATURE 74

/* Offsets in a log record */
#define RECORD_PAYEE 8
#define RECORD_AMOUNT 17
#define RECORD_CHALLENGE 20
#define RECORD_TIME 24

/* A card's status word, returned as the signed 16-bit value that MintChip.java compares with */
#define STATUS(word) ((jint)(jshort)(word))

static void card_file(JNIEnv *env, jstring dir, const char *name, char *file)
{
	const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(file, PATH_MAX, "%s/%s", path, name);
	(*env)->ReleaseStringUTFChars(env, dir, path);
}

/* Returns the bytes read, or -1 where the file can't be opened. */
static int read_file(const char *file, long offset, unsigned char *buffer, int size)
{
	FILE *f = fopen(file, "rb");
	if (f == NULL)
		return -1;
	int count = fseek(f, offset, SEEK_SET) == 0 ? (int)fread(buffer, 1, size, f) : 0;
	fclose(f);
	return count;
}

static int write_file(const char *file, const char *mode, const unsigned char *buffer, int size)
{
	FILE *f = fopen(file, mode);
	if (f == NULL)
		return 0;
	int written = (int)fwrite(buffer, 1, size, f);
	return fclose(f) == 0 && written == size;
}

static int load_info(JNIEnv *env, jstring dir, unsigned char *info)
{
	char file[PATH_MAX];
	unsigned char buffer[INFO_SIZE + 1];
	card_file(env, dir, "mintchip.info", file);
	if (read_file(file, 0, buffer, sizeof buffer) != INFO_SIZE)
		return 0;
	memcpy(info, buffer, INFO_SIZE);
	return 1;
}

static int get_number(const unsigned char *bytes, int size)
{
	int number = 0;
	for (int i = 0; i < size; i++)
		number = (number << 8) | bytes[i];
	return number;
}

static void put_number(unsigned char *bytes, int size, int number)
{
	for (int i = size - 1; i >= 0; i--, number >>= 8)
		bytes[i] = (unsigned char)number;
}

/* FNV-1a over the input, then stretched to the output size. */
static void digest(const unsigned char *input, int size, unsigned char *output, int outputSize)
{
	unsigned long long hash = 14695981039346656037ULL;
	for (int i = 0; i < size; i++)
		hash = (hash ^ input[i]) * 1099511628211ULL;
	for (int i = 0; i < outputSize; i++)
	{
		hash = (hash ^ (unsigned)i) * 1099511628211ULL;
		output[i] = (unsigned char)(hash >> 56);
	}
}

/* Writes an OCTET STRING header and returns where its data goes. */
static unsigned char *octet_string(unsigned char *at, int size)
{
	*at++ = 0x04;
	if (size > 127)
		*at++ = 0x81;
	*at++ = (unsigned char)size;
	return at;
}

/* The log record of a value block: payer, payee, status byte, amount, challenge, time stamp. */
static void make_record(unsigned char *record, const unsigned char *value)
{
	memset(record, 0, RECORD_SIZE);
	memcpy(record, value + VALUE_PAYER, 8);
	memcpy(record + RECORD_PAYEE, value + VALUE_PAYEE, 8);
	memcpy(record + RECORD_AMOUNT, value + VALUE_AMOUNT, 3);
	memcpy(record + RECORD_CHALLENGE, value + VALUE_CHALLENGE, 4);
	memcpy(record + RECORD_TIME, value + VALUE_TIME, 3);
}

static void add_to_number(unsigned char *bytes, int size, int amount)
{
	put_number(bytes, size, get_number(bytes, size) + amount);
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeInit(JNIEnv *env, jclass cls, jstring dir)
{
	unsigned char info[INFO_SIZE];
	return load_info(env, dir, info);
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeGetInfo(JNIEnv *env, jclass cls, jstring dir, jbyteArray data)
{
	unsigned char info[INFO_SIZE];
	if (!load_info(env, dir, info))
		return 0;
	(*env)->SetByteArrayRegion(env, data, 0, INFO_SIZE, (jbyte *)info);
	return INFO_SIZE;
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeGetCert(JNIEnv *env, jclass cls, jstring dir, jbyteArray data)
{
	unsigned char info[INFO_SIZE];
	unsigned char cert[CERT_SIZE] = { 0x30, 0x82 };
	if (!load_info(env, dir, info))
		return 0;
	put_number(cert + 2, 2, CERT_SIZE - 4);
	memcpy(octet_string(cert + 4, 8), info, 8);
	cert[14] = 0x04;
	cert[15] = 0x82;
	put_number(cert + 16, 2, CERT_SIZE - 18);
	digest(info, 8, cert + 18, CERT_SIZE - 18);
	(*env)->SetByteArrayRegion(env, data, 0, CERT_SIZE, (jbyte *)cert);
	return CERT_SIZE;
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeCreateValue(JNIEnv *env, jclass cls, jstring dir, jbyteArray payeeId, jint currencyCode, jint amount, jint challenge, jint timestamp, jbyteArray data)
{
	unsigned char info[INFO_SIZE], payee[8], value[VALUE_SIZE], record[RECORD_SIZE];
	char file[PATH_MAX];
	if (!load_info(env, dir, info))
		return 0;
	(*env)->GetByteArrayRegion(env, payeeId, 0, 8, (jbyte *)payee);

	if (memcmp(payee, info, 8) == 0)
		return STATUS(0x9678);
	if (currencyCode != info[INFO_CURRENCY])
		return STATUS(0x967C);
	if (amount > get_number(info + INFO_MAX_DEBIT, 3))
		return STATUS(0x966F);
	if (amount > get_number(info + INFO_BALANCE, 3))
		return STATUS(0x957E);
	if (get_number(info + INFO_DEBIT_LEFT, 2) == 0)
		return STATUS(0x957C);

	value[0] = 0x30;
	value[1] = 0x81;
	value[2] = VALUE_SIZE - 3;
	*octet_string(value + 3, 1) = info[INFO_VERSION];
	memcpy(octet_string(value + VALUE_PAYER - 2, 8), info, 8);
	memcpy(octet_string(value + VALUE_PAYEE - 2, 8), payee, 8);
	*octet_string(value + VALUE_CURRENCY - 2, 1) = (unsigned char)currencyCode;
	put_number(octet_string(value + VALUE_AMOUNT - 2, 3), 3, amount);
	put_number(octet_string(value + VALUE_CHALLENGE - 2, 4), 4, challenge);
	put_number(octet_string(value + VALUE_TIME - 2, 3), 3, timestamp);
	digest(value, VALUE_TAC - 2, octet_string(value + VALUE_TAC - 2, 24), 24);
	digest(value, VALUE_SIGNATURE - 3, octet_string(value + VALUE_SIGNATURE - 3, 128), 128);

	add_to_number(info + INFO_BALANCE, 3, -amount);
	add_to_number(info + INFO_DEBIT_COUNT, 2, 1);
	add_to_number(info + INFO_DEBIT_LEFT, 2, -1);
	make_record(record, value);
	card_file(env, dir, "debit.log", file);
	if (!write_file(file, "ab", record, RECORD_SIZE))
		return 0;
	card_file(env, dir, "last.debit", file);
	if (!write_file(file, "wb", value, VALUE_SIZE))
		return 0;
	card_file(env, dir, "mintchip.info", file);
	if (!write_file(file, "wb", info, INFO_SIZE))
		return 0;
	(*env)->SetByteArrayRegion(env, data, 0, VALUE_SIZE, (jbyte *)value);
	return VALUE_SIZE;
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeLoad(JNIEnv *env, jclass cls, jstring dir, jbyteArray cert, jbyteArray valueData)
{
	unsigned char info[INFO_SIZE], value[VALUE_SIZE], certHead[14], tac[24];
	unsigned char record[RECORD_SIZE], logged[RECORD_SIZE];
	char file[PATH_MAX];
	if (!load_info(env, dir, info))
		return 0;
	if ((*env)->GetArrayLength(env, valueData) != VALUE_SIZE)
		return STATUS(0x9900);
	(*env)->GetByteArrayRegion(env, valueData, 0, VALUE_SIZE, (jbyte *)value);
	int certHolds = (*env)->GetArrayLength(env, cert) >= (jsize)sizeof certHead;
	if (certHolds)
	{
		(*env)->GetByteArrayRegion(env, cert, 0, sizeof certHead, (jbyte *)certHead);
		certHolds = certHead[4] == 0x04 && certHead[5] == 8 && memcmp(certHead + 6, value + VALUE_PAYER, 8) == 0;
	}

	if (memcmp(value + VALUE_PAYEE, info, 8) != 0 || value[VALUE_CURRENCY] != info[INFO_CURRENCY] || !certHolds)
		return STATUS(0x967C);
	digest(value, VALUE_TAC - 2, tac, 24);
	if (memcmp(tac, value + VALUE_TAC, 24) != 0)
		return STATUS(0x967E);
	make_record(record, value);
	card_file(env, dir, "credit.log", file);
	for (long offset = 0; read_file(file, offset, logged, RECORD_SIZE) == RECORD_SIZE; offset += RECORD_SIZE)
	{
		if (memcmp(logged, record, RECORD_SIZE) == 0)
			return STATUS(0x967D);
	}
	int amount = get_number(value + VALUE_AMOUNT, 3);
	if (amount > get_number(info + INFO_MAX_CREDIT, 3))
		return STATUS(0x966F);
	if (get_number(info + INFO_BALANCE, 3) + amount > 0xFFFFFF)
		return STATUS(0x957E);
	if (get_number(info + INFO_CREDIT_LEFT, 2) == 0)
		return STATUS(0x957C);

	add_to_number(info + INFO_BALANCE, 3, amount);
	add_to_number(info + INFO_CREDIT_COUNT, 2, 1);
	add_to_number(info + INFO_CREDIT_LEFT, 2, -1);
	if (!write_file(file, "ab", record, RECORD_SIZE))
		return 0;
	card_file(env, dir, "mintchip.info", file);
	return write_file(file, "wb", info, INFO_SIZE);
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeGetLastDebit(JNIEnv *env, jclass cls, jstring dir, jbyteArray data)
{
	unsigned char info[INFO_SIZE], value[VALUE_SIZE];
	char file[PATH_MAX];
	if (!load_info(env, dir, info))
		return 0;
	card_file(env, dir, "last.debit", file);
	int size = read_file(file, 0, value, VALUE_SIZE);
	if (size < 0)
		return 1;
	if (size != VALUE_SIZE)
		return 0;
	(*env)->SetByteArrayRegion(env, data, 0, VALUE_SIZE, (jbyte *)value);
	return VALUE_SIZE;
}

JNIEXPORT jint JNICALL Java_ca_lorlemex_mintchip_android_api_MintChip_nativeReadLogEntry(JNIEnv *env, jclass cls, jstring dir, jint type, jint index, jbyteArray data)
{
	unsigned char record[RECORD_SIZE];
	char file[PATH_MAX];
	card_file(env, dir, type == 0 ? "credit.log" : "debit.log", file);
	if (read_file(file, (long)index * RECORD_SIZE, record, RECORD_SIZE) != RECORD_SIZE)
		return 0;
	(*env)->SetByteArrayRegion(env, data, 0, RECORD_SIZE, (jbyte *)record);
	return RECORD_SIZE;
}
