package com.telnovik.curriculum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifyUtilsTest {

	private static ClassNotifyInfo rule(String msg) {
		ClassInfo c = new ClassInfo();
		c.setSequece(4);
		c.setDay(3);
		c.setClassnum(3);
		c.setTitle("Physics");
		c.setMsg(msg);
		return NotifyUtils.getNotifyInfo(c);
	}

	@Test
	public void theClassNoteGivesTheTeachingWeeks() {
		ClassNotifyInfo odd = rule("(单周)");
		assertTrue(NotifyUtils.JudgeWeeks(odd, 3));
		assertFalse(NotifyUtils.JudgeWeeks(odd, 4));
		assertFalse(NotifyUtils.JudgeWeeks(odd, 17));
		ClassNotifyInfo late = rule("(后八周)");
		assertFalse(NotifyUtils.JudgeWeeks(late, 8));
		assertTrue(NotifyUtils.JudgeWeeks(late, 9));
		ClassNotifyInfo plain = rule("");
		assertEquals(1, plain.getStart());
		assertEquals(16, plain.getEnd());
		assertNull(rule(null));
	}

	@Test
	public void weeksCountFromTheFirstDayOfTerm() {
		assertEquals(1, NotifyUtils.dateIntervalformatWeeks("2016-02-22", "2016-02-28"));
		assertEquals(2, NotifyUtils.dateIntervalformatWeeks("2016-02-22", "2016-02-29"));
		assertEquals(1, NotifyUtils.dateIntervalformatWeeks("2016-02-22", "2016-01-01"));
	}
}
