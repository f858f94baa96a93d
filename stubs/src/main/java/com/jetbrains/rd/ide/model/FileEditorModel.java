// Stand-in for the host's FileEditorModel: the description of a file editor that the backend hands to the frontend.
package com.jetbrains.rd.ide.model;

public abstract class FileEditorModel {
}
