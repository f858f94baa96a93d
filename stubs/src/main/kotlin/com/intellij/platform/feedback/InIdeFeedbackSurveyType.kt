// Stand-in for the host's kind of survey that is answered in a dialog of the IDE: holds the survey's configuration.
package com.intellij.platform.feedback

class InIdeFeedbackSurveyType<T : InIdeFeedbackSurveyConfig>(val feedbackSurveyConfig: T)
