/*
 * diffupdate: applies a bsdiff 4 patch ("BSDIFF40", then the bzip2-compressed control, diff and
 * extra blocks) to an old package and writes the new one, for com.nortetix.diffupdate.DiffUpdateTool.
 */
#include <jni.h>
#include <bzlib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Reads a whole file; returns NULL when it can't. */
static unsigned char *read_file(const char *path, long *size)
{
	unsigned char *data = NULL;
	FILE *f = fopen(path, "rb");
	if (f == NULL) return NULL;
	if (fseek(f, 0, SEEK_END) == 0 && (*size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
			&& (data = malloc(*size + 1)) != NULL && fread(data, 1, *size, f) != (size_t) *size) {
		free(data);
		data = NULL;
	}
	fclose(f);
	return data;
}

/* An offset in the patch: 8 bytes, little-endian magnitude with the sign in the top bit. */
static long long offtin(const unsigned char *buf)
{
	long long y = buf[7] & 0x7F;
	int i;
	for (i = 6; i >= 0; i--) y = y * 256 + buf[i];
	return (buf[7] & 0x80) ? -y : y;
}

/* Decompresses exactly len bytes of a block into out; 0 when the block ends early or is corrupt. */
static int block_read(bz_stream *block, unsigned char *out, long long len)
{
	block->next_out = (char *) out;
	block->avail_out = (unsigned int) len;
	while (block->avail_out > 0) {
		int rc = BZ2_bzDecompress(block);
		if (rc != BZ_OK && rc != BZ_STREAM_END) return 0;
		if (rc == BZ_STREAM_END || block->avail_in == 0) return block->avail_out == 0;
	}
	return 1;
}

/* Returns NULL on success, else why the new package could not be made. */
static const char *apply_patch(const char *old_path, const char *new_path, const char *patch_path)
{
	const char *error = NULL;
	long patch_size, old_size, i;
	long long ctrl_len, diff_len, new_size, new_pos = 0, old_pos = 0, ctrl[3];
	unsigned char *patch, *old = NULL, *new = NULL, buf[8];
	bz_stream blocks[3];
	int opened = 0, k;
	FILE *f;

	if ((patch = read_file(patch_path, &patch_size)) == NULL) return "patch_can_not_be_read";
	if (patch_size < 32 || memcmp(patch, "BSDIFF40", 8) != 0) { error = "patch_corrupt"; goto done; }
	ctrl_len = offtin(patch + 8);
	diff_len = offtin(patch + 16);
	new_size = offtin(patch + 24);
	if (ctrl_len < 0 || diff_len < 0 || new_size < 0 || 32 + ctrl_len + diff_len > patch_size) { error = "patch_corrupt"; goto done; }
	if ((old = read_file(old_path, &old_size)) == NULL) { error = "old_bundle_can_not_be_read"; goto done; }
	if ((new = malloc(new_size + 1)) == NULL) { error = "out_of_memory"; goto done; }

	memset(blocks, 0, sizeof blocks);
	blocks[0].next_in = (char *) patch + 32;
	blocks[0].avail_in = (unsigned int) ctrl_len;
	blocks[1].next_in = (char *) patch + 32 + ctrl_len;
	blocks[1].avail_in = (unsigned int) diff_len;
	blocks[2].next_in = (char *) patch + 32 + ctrl_len + diff_len;
	blocks[2].avail_in = (unsigned int) (patch_size - 32 - ctrl_len - diff_len);
	for (; opened < 3; opened++)
		if (BZ2_bzDecompressInit(&blocks[opened], 0, 0) != BZ_OK) { error = "patch_corrupt"; goto done; }

	while (new_pos < new_size) {
		for (k = 0; k < 3; k++) {
			if (!block_read(&blocks[0], buf, 8)) { error = "patch_corrupt"; goto done; }
			ctrl[k] = offtin(buf);
		}
		/* ctrl[0] bytes of old data plus the diff block, then ctrl[1] bytes of the extra block */
		if (ctrl[0] < 0 || ctrl[1] < 0 || new_pos + ctrl[0] + ctrl[1] > new_size) { error = "patch_corrupt"; goto done; }
		if (!block_read(&blocks[1], new + new_pos, ctrl[0])) { error = "patch_corrupt"; goto done; }
		for (i = 0; i < ctrl[0]; i++)
			if (old_pos + i >= 0 && old_pos + i < old_size) new[new_pos + i] += old[old_pos + i];
		new_pos += ctrl[0];
		old_pos += ctrl[0];
		if (!block_read(&blocks[2], new + new_pos, ctrl[1])) { error = "patch_corrupt"; goto done; }
		new_pos += ctrl[1];
		old_pos += ctrl[2];
	}

	if ((f = fopen(new_path, "wb")) == NULL) { error = "new_bundle_can_not_be_written"; goto done; }
	if (fwrite(new, 1, new_size, f) != (size_t) new_size) error = "new_bundle_can_not_be_written";
	if (fclose(f) != 0) error = "new_bundle_can_not_be_written";

done:
	while (opened > 0) BZ2_bzDecompressEnd(&blocks[--opened]);
	free(new);
	free(old);
	free(patch);
	return error;
}

JNIEXPORT jstring JNICALL Java_com_nortetix_diffupdate_DiffUpdateTool_applyPatch(JNIEnv *env, jclass cls,
		jstring old_path, jstring new_path, jstring patch_path)
{
	const char *old_chars = (*env)->GetStringUTFChars(env, old_path, NULL);
	const char *new_chars = (*env)->GetStringUTFChars(env, new_path, NULL);
	const char *patch_chars = (*env)->GetStringUTFChars(env, patch_path, NULL);
	const char *error = apply_patch(old_chars, new_chars, patch_chars);
	(*env)->ReleaseStringUTFChars(env, old_path, old_chars);
	(*env)->ReleaseStringUTFChars(env, new_path, new_chars);
	(*env)->ReleaseStringUTFChars(env, patch_path, patch_chars);
	return error == NULL ? NULL : (*env)->NewStringUTF(env, error);
}
