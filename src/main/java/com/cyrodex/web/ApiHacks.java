package com.cyrodex.web;

/**
 * Convenience class to patch data returned by the API.
 * 
 * Cyfweliad 
 * 
 * Course level audio files are presented as lesson items by appending them
 * to the end of the course as if they were lessons.
 * 
 * This is done by using the 'course' 'media_items' and inserting a new lesson item 
 * on the end of the list whenever a media item is audio.
 */
public class ApiHacks {


	/**
	 * Numbering counts only audio items, so identifiers run cyfweliad1, cyfweliad2, in media list
	 * order; the same item object is shared with the course list.
	 */
	public static void ConvertCourseLevelAudioIntoFakeLessons(JsonCourseLessonList jsonCourse) {
		int i = 0;
		for (JsonCourseLessonList.Media_item media_item : jsonCourse.getMedia_items()){
			if (media_item.getMedia_type().equals("audio")){
				i++;
				JsonCourseLessonList.Lesson fauxLesson = new JsonCourseLessonList.Lesson();
				fauxLesson.setTitle(media_item.getTitle());
				fauxLesson.setIdentifier("cyfweliad"+i);
				fauxLesson.getMedia_items().add(media_item);
				// Region is cleared on the shared item, which also changes it in the course media
				// list.
				media_item.setRegion("");
				jsonCourse.getLessons().add(fauxLesson);
			}
		}
	}
}
