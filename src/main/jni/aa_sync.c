/*
 * aa_sync: applies the server's sync files to the local database (ImportHelperFileSync.performDbUpdate).
 * Opens the database at path, reads each file named in files (paths joined by separator), splits it on
 * statementSeparator and runs each non-blank statement. Failures are appended to the log file; a missing
 * file is passed over.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

static char *readFile(const char *name)
{
	FILE *f = fopen(name, "rb");
	long size;
	char *text;
	if (f == NULL)
		return NULL;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	text = malloc(size + 1);
	size = fread(text, 1, size, f);
	text[size] = '\0';
	fclose(f);
	return text;
}

static void logError(const char *logPath, const char *statement, const char *message)
{
	FILE *log = fopen(logPath, "a");
	if (log == NULL)
		return;
	fprintf(log, "aa_sync: %s\n%s\n", message, statement);
	fclose(log);
}

static void runStatements(sqlite3 *db, char *text, const char *separator, const char *logPath)
{
	size_t separatorLength = strlen(separator);
	char *statement = text;
	while (statement != NULL) {
		char *end = separatorLength > 0 ? strstr(statement, separator) : NULL;
		char *p = statement;
		if (end != NULL)
			*end = '\0';
		while (*p != '\0' && isspace((unsigned char) *p))
			p++;
		if (*p != '\0') {
			char *message = NULL;
			if (sqlite3_exec(db, p, NULL, NULL, &message) != SQLITE_OK) {
				logError(logPath, p, message != NULL ? message : "failed");
				sqlite3_free(message);
			}
		}
		statement = end != NULL ? end + separatorLength : NULL;
	}
}

JNIEXPORT jstring JNICALL Java_alraLor_helper_ImportHelperFileSync_performDbUpdate(JNIEnv *env, jclass cls,
		jstring path, jstring separator, jstring files, jstring statementSeparator, jstring logFilePath)
{
	const char *dbPath = (*env)->GetStringUTFChars(env, path, NULL);
	const char *pathSeparator = (*env)->GetStringUTFChars(env, separator, NULL);
	const char *logPath = (*env)->GetStringUTFChars(env, logFilePath, NULL);
	const char *sqlSeparator = (*env)->GetStringUTFChars(env, statementSeparator, NULL);
	const char *fileNames = (*env)->GetStringUTFChars(env, files, NULL);
	char *names = strdup(fileNames);
	size_t pathSeparatorLength = strlen(pathSeparator);
	char *name = names;
	sqlite3 *db;
	int opened = sqlite3_open_v2(dbPath, &db, SQLITE_OPEN_READWRITE, NULL) == SQLITE_OK;
	if (!opened)
		logError(logPath, dbPath, "cannot open the database");
	while (opened && name != NULL) {
		char *end = pathSeparatorLength > 0 ? strstr(name, pathSeparator) : NULL;
		char *text;
		if (end != NULL)
			*end = '\0';
		text = *name != '\0' ? readFile(name) : NULL;
		if (text != NULL) {
			runStatements(db, text, sqlSeparator, logPath);
			free(text);
		}
		name = end != NULL ? end + pathSeparatorLength : NULL;
	}
	sqlite3_close(db);
	free(names);
	(*env)->ReleaseStringUTFChars(env, files, fileNames);
	(*env)->ReleaseStringUTFChars(env, path, dbPath);
	(*env)->ReleaseStringUTFChars(env, separator, pathSeparator);
	(*env)->ReleaseStringUTFChars(env, logFilePath, logPath);
	(*env)->ReleaseStringUTFChars(env, statementSeparator, sqlSeparator);
	return NULL;
}
