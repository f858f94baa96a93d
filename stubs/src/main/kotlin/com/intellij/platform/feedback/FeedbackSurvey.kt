// Stand-in for the host's feedback survey extension: a survey and the type that says how it is offered.
package com.intellij.platform.feedback

abstract class FeedbackSurvey {
  abstract val feedbackSurveyType: InIdeFeedbackSurveyType<*>
}
