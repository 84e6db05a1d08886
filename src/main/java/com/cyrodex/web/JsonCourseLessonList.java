package com.cyrodex.web;

import java.util.ArrayList;
import java.util.List;

/**
 * One course's lessons and its course-level media items as the website's API returns them; field
 * names are the JSON names.
 */
public class JsonCourseLessonList {

	private List<Lesson> lessons = new ArrayList<Lesson>();
	private List<Media_item> media_items = new ArrayList<Media_item>();

	public List<Lesson> getLessons() {
		return lessons;
	}

	public List<Media_item> getMedia_items() {
		return media_items;
	}

	public static class Lesson {
		private String identifier;
		private String title;
		private List<Media_item> media_items = new ArrayList<Media_item>();

		public String getIdentifier() {
			return identifier;
		}

		public void setIdentifier(String identifier) {
			this.identifier = identifier;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public List<Media_item> getMedia_items() {
			return media_items;
		}
	}

	public static class Media_item {
		private String identifier;
		private String title;
		private String media_type;
		private String region;
		private String url;
		private String notes;
		private String file_name;
		private String file_size;

		public String getIdentifier() {
			return identifier;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getMedia_type() {
			return media_type;
		}

		public String getRegion() {
			return region;
		}

		public void setRegion(String region) {
			this.region = region;
		}

		public String getUrl() {
			return url;
		}

		public String getNotes() {
			return notes;
		}

		public String getFile_name() {
			return file_name;
		}

		public String getFile_size() {
			return file_size;
		}
	}
}
