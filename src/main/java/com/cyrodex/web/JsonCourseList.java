package com.cyrodex.web;

import java.util.ArrayList;
import java.util.List;

/**
 * The course list as the website's API returns it; field names are the JSON names.
 */
public class JsonCourseList {

	private List<Course> courses = new ArrayList<Course>();

	public List<Course> getCourses() {
		return courses;
	}

	public static class Course {
		private String identifier;
		private String title;
		private String url;
		private String access_level;

		public String getIdentifier() {
			return identifier;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getAccess_level() {
			return access_level;
		}
	}
}
