/*
 * Deserializes JSON files or streams into the course list, lesson list and media file patch list
 * types using Gson. Every public loader funnels into one stream parser, which closes the stream
 * whether parsing succeeds or fails.
 */
package com.cyrodex.web;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class JsonHelper {

	public static JsonCourseList loadCourseList(File sourceFile) throws IOException {
		return parseFile(sourceFile, JsonCourseList.class);
	}
	
	public static JsonCourseLessonList loadLessonList(File sourceFile) throws IOException {
		return parseFile(sourceFile, JsonCourseLessonList.class);
	}
	
	public static JsonMediaFilePatchList loadPatches(InputStream stream) throws IOException {
		return parseFile(stream, JsonMediaFilePatchList.class);
	}
	
	public static JsonMediaFilePatchList loadPatches(File sourceFile) throws IOException {
		return parseFile(sourceFile, JsonMediaFilePatchList.class);
	}
	
	private static <T> T parseFile(File sourceFile, Class<T> classOfT) throws IOException {
		// The file stream opened here is owned and closed by the stream overload.
		return parseFile(new FileInputStream(sourceFile), classOfT);
	}
	
	private static <T> T parseFile(InputStream source, Class<T> classOfT) throws IOException {
		try {
			Gson gsonReader = new Gson();
			
			// The reader uses the platform default charset. Gson parse errors propagate as
			// unchecked exceptions after the finally block closes the stream.
			T parsedJson = gsonReader.fromJson( new InputStreamReader(source), classOfT );
			
			return parsedJson;

		} finally {
			if (source != null){
				source.close();
			}
		}
	}
}
